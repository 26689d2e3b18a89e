package com.belmemex.p2prs.client;

import com.belmemex.p2prs.IReplicationService;

/**
 * A factory to create the replication client.
 */
public class ReplicationClientFactory
{
	/**
	 * @param service replication service.
	 * @return default IReplicationClient.
	 */
	public static final IReplicationClient newReplicationClient( final IReplicationService service )
	{
		// Each call builds a new client. No instance is shared between calls.
		return new ReplicationClientImpl( service );
	}
}
