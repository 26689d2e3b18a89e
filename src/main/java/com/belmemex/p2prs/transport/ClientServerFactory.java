/*
 * Creates the transport endpoints: servers are NetServer instances and clients are NetClient
 * instances, each built from the given domain, service id and peer info, with the secure flag
 * passed only to servers.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;

public class ClientServerFactory implements INetFactory{

	public INetServer newServer( final IDomain domain,
			                     final String serviceId,				    		                 
			                     final PeerInfo peerInfo,
			                     final boolean secure
			                 ) throws Exception {
		
		return new NetServer( domain, serviceId, peerInfo, secure );
	}

	public INetClient newClient( final IDomain domain,
			                     final String serviceId,
			                     final PeerInfo peerInfo 
			                     )
	   throws Exception {

		return new NetClient( domain, serviceId, peerInfo );
	}

}
