/*
 * Opens a client connection to a peer's service over a TLSocket and delegates stream access, close
 * state and read timeout to that socket. The connection is made from the peer's pipe advertisement
 * XML, or, when none is stored, from the hashed server name that NetServer also builds, so both
 * ends derive the same name from the same peer info and service id. The time taken to connect, or
 * the socket timeout on failure, is written back into the PeerInfo.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.socket.TLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.protocol.PipeAdvertisement;

final class NetClient implements INetClient{
	
    static{
    	// Runs once when the class loads, before either constructor can create or wrap a TLSocket.
    	TLSocket.setSync(true);
    }

   /** 
    * Client
    * @param  domain    domain
    * @param  serviceId service id
    * @param  pi	 	PeerInfo
    */
	public NetClient( final IDomain domain,
			          final String serviceId,
			          final PeerInfo pi 
			         )
	   throws Exception {

		if( domain == null )
			throw new IllegalArgumentException( "domain can not be null!" );

		if( serviceId == null )
			throw new IllegalArgumentException( "serviceId can not be null!" );

		if( pi == null )
			throw new IllegalArgumentException( "pi can not be null!" );
		
		RSErrMessage.throwNullPointerException( domain );	
		RSErrMessage.throwNullPointerException( serviceId );	
		RSErrMessage.throwNullPointerException( pi );
		
		Logger.trace( this, new StringBuffer()
				                 .append( "CTOR for: " )
			                     .append( pi.dump() )
			                     .toString()
				    );		

		Logger.trace( this,  
		      new StringBuffer()
		            .append( "NetClient() of " )
		            .append( this )
            .toString()
        );
		
		PeerID peerID = null;
		
		// A null address leaves peerID null, and that null is passed on to the TLSocket
		// constructor.
		final String addr = pi.getAddress();
		
		if( addr != null )			
			peerID = (PeerID)IDFactory.fromURI(new URI( addr ) );

		long msctime = 0;

		try{
			final String srvAdv =  pi.getServerAddress();
			
			if( srvAdv != null ){
			
				Logger.trace( this, 
				      new StringBuffer()
				            .append( "1 Connect to: " )
				            .append( pi )
				      .toString()
			    );

				// The server address holds a pipe advertisement as UTF-8 XML text; it is parsed
				// into a document and then into the PipeAdvertisement that opens the socket.
				final StringReader advReader = new StringReader(srvAdv);
				
				// create structured document
				final StructuredDocument advDocument = 
					StructuredDocumentFactory.newStructuredDocument(
		                      MimeMediaType.XMLUTF8,
		                      advReader
		                  );

				final PipeAdvertisement adv = 
					          (PipeAdvertisement)AdvertisementFactory.newAdvertisement(
					        		  (XMLElement) advDocument);

				// Timing starts just before the socket is created, so advertisement parsing is not
				// counted in the connection time.
				msctime = System.currentTimeMillis(); 
				socket = new TLSocket( domain,
						               adv,
						               peerID 
						 );
				
			}else{			
				Logger.warning( this, 
				     new StringBuffer()
				           .append( "2 Connect to: " )
				           .append( pi )
				     .toString()
				);			
				
				// Fallback path: this is the same MD5 hex name that NetServer.buildServerName
				// gives the listening side.
				final String srvName =  NetServer.buildServerName( pi, serviceId);
				
				msctime = System.currentTimeMillis();
				socket = new TLSocket( domain, srvName, peerID );						
			}

		}catch( Exception e ){
			// On failure the full socket timeout is stored as the connection time, the peer is
			// logged, and the original exception is rethrown.
			pi.setConnectionTime( TLSocket.getTimeout() );
			
	 		Logger.trace( this,  
					      new StringBuffer()
					            .append( "!Connected within: " )
					            .append( domain.getName() )
   				    .toString()
				    );

			
		 	Logger.trace( this,  
				      new StringBuffer()
					            .append( "!Connected to: " )
			                    .append( pi.dump() )
	   		    .toString()
		    );
			
		 	Logger.trace( this,  
					      new StringBuffer()
					            .append( "!Connected to: " )
		                        .append( pi.getServerAddress() )
   				    .toString()
				    );
	
			throw e;
		}
		
		// Reached only after a socket was created; for example, a start at 1000 ms and an end at
		// 1250 ms stores 250.
		pi.setConnectionTime( System.currentTimeMillis() - msctime );		
	}
	
	/**
	 * 
	 * @param tlSocket
	 */
	public NetClient( final TLSocket tlSocket ){
		
		// Wraps an already connected socket, as NetServer.accept does, so no PeerInfo is involved
		// and no timing is recorded.
		Logger.trace( this,  
			      new StringBuffer()
			            .append( "NetClient() of " )
			            .append( this )
	            .toString()
	    );

		this.socket = tlSocket;
	}

	public boolean isClosed(){
		return socket.isClosed();
	}

   public void close() throws IOException{
	   socket.close();
   }

   /**
    * 
    * @return InputStream
    * @throws IOException
    */
	public InputStream getInputStream( ) throws IOException{
		return socket.getInputStream();
	}

	/**
	 * 
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void setSoTimeout(int timeout){		
		socket.setSoTimeout(timeout);
	}

	/**
	 * Set once by either constructor and used by every accessor.
	 */
	private TLSocket socket = null;
	
}//end of class
