package com.belmemex.p2prs.queue;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

/**
 * A factory to create the queue manager.
 */
public class QueueManagerFactory
{
	/**
	 * @param service replication service.
	 * @return default IQueueManager.
	 * @throws SQLException
	 */
	public static final IQueueManager newQueueManager( final IReplicationService service )
		throws SQLException
	{
		// Each call builds a new manager. No instance is shared between calls.
		return new QueueManagerImpl( service );
	}
}
