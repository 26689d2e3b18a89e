package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;

/**
 * Builds the server and client ends of the replication transport.
 */
public interface INetFactory
{
	/**
	 * @param domain domain the server listens within
	 * @param serviceId service id
	 * @param peerInfo info of the local peer
	 * @param secure secure/unsecure socket type
	 * @return a new listening server
	 * @throws Exception if the server can't be opened
	 */
	public INetServer newServer( final IDomain domain,
	                             final String serviceId,
	                             final PeerInfo peerInfo,
	                             final boolean secure
	                           ) throws Exception;

	/**
	 * @param domain domain the client connects within
	 * @param serviceId service id
	 * @param peerInfo info of the peer to connect to
	 * @return a new connected client
	 * @throws Exception if the connection fails
	 */
	public INetClient newClient( final IDomain domain,
	                             final String serviceId,
	                             final PeerInfo peerInfo
	                           ) throws Exception;
}
