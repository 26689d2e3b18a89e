package com.belmemex.p2prs.protocol;

/**
 * Base64 text of the message fields. The text has no line breaks, since every message is a
 * single line.
 */
public final class Base64
{
	private Base64()
	{
	}

	/**
	 * @param data bytes to encode
	 * @return Base64 text without line breaks
	 */
	public static String encodeBase64( final byte[] data )
	{
		return java.util.Base64.getEncoder().encodeToString( data );
	}

	/**
	 * @param data Base64 text
	 * @return decoded bytes
	 */
	public static byte[] decodeBase64( final String data )
	{
		return java.util.Base64.getDecoder().decode( data );
	}
}
