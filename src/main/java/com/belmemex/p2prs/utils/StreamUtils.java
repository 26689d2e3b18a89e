/*
 * Static helpers that close clients and streams or write a message, logging any IOException; only
 * sendMessage rethrows, wrapping the failure in StreamException.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.transport.INetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	
    private StreamUtils(){}

	/**
	 * 
	 * @param client
	 */
	public static final INetClient closeClient( final INetClient client ){
		// Always returns null, so a caller can clear its reference in one step, as in client =
		// closeClient(client); a failed close is logged, not thrown.
		if( client != null ){
			try{
				client.close();						  
			}catch( IOException e ){
				Logger.warning( StreamUtils.class,
                      new StringBuffer()
                             .append( "CLOSE CLIENT ERR: " )
                             .append( client )
                      .toString()
				);
				
				Logger.error( StreamUtils.class, e );
			}
		}
		return null;
	}
	
	   /**
	    * 
	    * @param client
	    * @param oStream
	    * @param message
	    * @throws StreamException 
	    */
	   public static final void sendMessage(
			                      final INetClient client,
			                      final OutputStream  oStream, 
			                      final StringBuffer  message
			    ) 
          throws StreamException {

		   try{
			   // The message is encoded with the platform default charset and flushed at once; the
			   // client argument is used only in the log text.
			   oStream.write( message.toString().getBytes() );	
			   oStream.flush();
		   }catch( IOException e ){
			   Logger.warning( StreamUtils.class,
	                      new StringBuffer()
	                             .append( "SEND BY CLIENT ERR: " )
	                             .append( client )
			                 .toString()
			    );
			   
			   Logger.error( StreamUtils.class, e );
			   
			   // The original IOException is kept as the cause.
			   throw new StreamException(
					  new StringBuffer()
					         .append( "send Message(): " )
					         .append( e.getMessage() )
					  .toString(),
					  e
					 );
		   } 
	   }

	/**
	 * 
	 * @param outputStream
	 */
	public static final void closeOutputStream( final OutputStream outputStream ){
		// Null streams are ignored and a close failure is only logged, so this can be called
		// unconditionally from cleanup code.
		if( outputStream != null ){
			try {
				outputStream.close();
			}catch( IOException e ){
                  Logger.error( StreamUtils.class, e );
			}
		}
	}
	
	   /**
	    * 
	    * @param inputStream
	    */
		public static final void closeInputStream( final InputStream inputStream ){
			// Same null and failure handling as closeOutputStream.
			if( inputStream != null ){
				try{
					inputStream.close();
				}catch( IOException e ){
	                  Logger.error( StreamUtils.class, e );
				}
			}
		}
}//end of class
