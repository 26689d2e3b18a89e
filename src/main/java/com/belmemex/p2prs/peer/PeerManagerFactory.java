package com.belmemex.p2prs.peer;

import com.belmemex.p2prs.IReplicationService;

/**
 * A factory to create the peer manager.
 */
public class PeerManagerFactory
{
	/**
	 * @param service replication service.
	 * @return default IPeerManager.
	 * @throws Exception
	 */
	public static final IPeerManager newPeerManager( final IReplicationService service )
		throws Exception
	{
		// Each call builds a new manager. No instance is shared between calls.
		return new PeerManagerImpl( service );
	}
}
