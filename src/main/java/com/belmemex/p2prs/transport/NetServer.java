/*
 * Listens for clients of one service under a name derived from the service id and the peer's id,
 * and hands out each accepted connection as a NetClient. buildServerName is shared with NetClient,
 * so both sides compute the same name, and the secure flag only picks the socket type string.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.security.SecurityUtils;
import com.belmemex.p2ptl.socket.TLServerSocket;

import java.io.IOException;

final class NetServer implements INetServer{
	
   /**
    * Builds JXTA server name
    * @param peerInfo
    * @param serviceId
    * @return server name
    */
   static String buildServerName(
		                  final PeerInfo peerInfo, 
		                  final String serviceId
		             ){		
		
       // The name text is RSrv-, then the service id, then the peer id, with no separator; for
       // example, service chat and id 42 give RSrv-chat42.
       final StringBuffer name = new StringBuffer( 128 );
   
       name
           .append("RSrv-")
           .append( serviceId )
           .append( peerInfo.getId() );
   
       // The text is encoded with the platform default charset before MD5 hashing, so both ends
       // must use the same charset to get the same hex name.
       final String srvName = 
       	     SecurityUtils.toHexString( 
                 SecurityUtils.md5Hash(
                      name.toString().getBytes()
                 )
       	     );
       
       Logger.trace( NetServer.class,  
       		            new StringBuffer()
       		                  .append( "Server name's built: " )
       		                  .append( srvName )
                    .toString()
           );
   
       return srvName;
   }
   
   /**
    *  Server
    *
    * @param domain domain
    * @param serviceId service id
    * @param peerInfo peer info
    * @param secure flag secure/unsecure JxtaUnicast type
    */
   public NetServer( final IDomain domain,
		               final String serviceId,
		               final PeerInfo peerInfo,
		               final boolean secure 
   ) throws IOException {	
       
       RSErrMessage.throwNullPointerException( domain );
       RSErrMessage.throwNullPointerException( serviceId );
       RSErrMessage.throwNullPointerException( peerInfo );

       String srvType = "JxtaUnicast";

       if (secure)
           srvType = "JxtaUnicastSecure";
       
       final String serverName = buildServerName( peerInfo, serviceId );
   	
   	   socket = new TLServerSocket(domain, serverName, srvType);	
    }

	public INetClient accept() throws IOException{
		// Each socket returned by the server socket's accept is wrapped with NetClient's
		// socket-only constructor, so no connection time is recorded for it.
		return new NetClient( socket.accept() );
	}
	 
	public void close() throws IOException {
		socket.close();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public String toString(){
		return socket.toString();
	}
	
    private volatile TLServerSocket socket = null;
}//end o class
