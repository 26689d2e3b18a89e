package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

public class ReplicaManagerFactory 
	{
		/**
		 * @param service replication service.
		 * @return default IReplicaManager.
		 * @throws SQLException 
		 */
		public final static IReplicaManager newReplicaManager(final IReplicationService service) 
			throws SQLException
			{
				// Each call builds a new manager. No instance is shared between calls.
				return new ReplicaManagerImpl(service);
			}
	}
