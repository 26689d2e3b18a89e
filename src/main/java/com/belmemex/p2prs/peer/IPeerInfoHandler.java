package com.belmemex.p2prs.peer;

/**
 * Handler registered with the peer manager; called when a known peer's availability changes.
 */
public interface IPeerInfoHandler
{
	/**
	 * @param peerInfo the peer whose state changed
	 * @throws Exception logged by the peer manager
	 */
	public void handle( PeerInfo peerInfo ) throws Exception;
}
