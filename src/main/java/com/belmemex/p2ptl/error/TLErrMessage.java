package com.belmemex.p2ptl.error;

import com.belmemex.icelog.Logger;

public final class TLErrMessage {

	private TLErrMessage() {
	}
	
	/**
	 * Get predefined error messages from the code.
	 * 
	 * 
	 * @param message_code
	 * @return error message if found, or empty string.
	 */
	final public static String getMessage(int message_code)
	{
		// Codes at or past the end of the table log an error and return the empty string instead
		// of throwing.
		if(message_code<ERR_MESSAGE.length)
			return ERR_MESSAGE[message_code];
		else
			Logger.error(TLErrMessage.class, "Unknown error code");
		return "";
	}
	
	/**
	 * Throws the NullPointerException with the developed message.
	 *
	 */
	final public static void throwNullPointerException()
	{
		throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
	}
	
	/**
	 * Throws the NullPointerException with the developed message.Throws
	 * the exception only when the object is null.
	 */
	final public static void throwNullPointerException( Object object )
	{
		if (object == null) {
			// Returns normally for any non-null object, so callers use it as a one-line argument
			// guard.
			throw new NullPointerException(
					ERR_MESSAGE[NULL_POINTER]);
		}
	}
	
	/**
	 * Throws the IllegalStateException with the developed message.
	 */
	final public static void throwIllegalStateException() {
		// The message is always the INVALID_EVENT entry, "Object state is not valid for such
		// event".
		throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
	}
	
	/**
	 * Throws the IllegalStateException with the developed message. Throws the
	 * exception only when the object is null.
	 * 
	 * @param mObj
	 */
	final public static void throwIllegalStateException(Object mObj) {
		if (mObj == null) {
			throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
		}
	}
	
	/**
	 * Throws the RuntimeException with the developed message.
	 */
	final public static void throwRuntimeException(int message_code)
	{
		// Codes at or past the end of the table still throw, but with no message and after a
		// warning.
		if(message_code<ERR_MESSAGE.length)
			throw new RuntimeException(ERR_MESSAGE[message_code]);
		Logger.warning( "Invalid runtime exception message" );
		throw new RuntimeException();
	}
	
	/**
	 * Each code constant below is an index into this array. Entries must stay in the same order as
	 * the constants, because inserting or moving one shifts every later message.
	 */
	private final static String[] ERR_MESSAGE= 
	{
		"Invalid TL state",
		"Socket timeout",
		"Invalid brand name",
		"Invalid secure information",
		"Invalid arguments provided",
		"Failed to create Primary Domain",
		"Invalid platform configuration profile",
		"Illegal uses of the null object",
		"Object state is not valid for such event",
		"Unknown peer",
		"Unknown query",
		"Could not discover a pipe"
	};
	
	/**
	 * Codes run from 0 to 11 without gaps. A new code needs its message added at the same position
	 * in ERR_MESSAGE.
	 */
	public final static int INVALID_TL_STATE 		= 0;
	public final static int SOCKET_TIMEOUT 			= 1;
	public final static int INVALID_BRANDNAME 		= 2;
	public final static int INVALID_SECUREINFO 	    = 3;
	public final static int INVALID_ARGUMENT 		= 4;
	public final static int FAILED_PD_CREATION 		= 5;
	public final static int INVALID_SETUPTLXML 		= 6;
	public final static int NULL_POINTER	 			= 7;
	public final static int INVALID_EVENT	 			= 8;
	public final static int UNKNOWN_PEER             	= 9;
	public final static int UNKNOWN_QUERY              = 10;
	public final static int FAILED_DISCOVER_PIPE       = 11;
}
