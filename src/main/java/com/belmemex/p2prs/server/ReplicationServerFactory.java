package com.belmemex.p2prs.server;

import com.belmemex.p2prs.IReplicationService;

/**
 * This class is a factory that creates an instance of the replication server.
 * 
 */
public class ReplicationServerFactory
{
	/**
	 * Creates a new instance of the replication server facility.
	 * @return - reference to the new replication server.
	 * @throws Exception
	 */
	public static final IReplicationServer newReplicationServer( 
			final IReplicationService service )
	throws Exception
	{
		// Each call opens a new net server and registers the result with the global thread pool.
		return new ReplicationServerImpl( service );
	}
}
