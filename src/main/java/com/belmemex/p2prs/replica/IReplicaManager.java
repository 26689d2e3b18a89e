package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.utils.IRunnableManager;

import java.sql.SQLException;

/**
 * Get the default implementation through ReplicaManagerFactory.newReplicaManager, which can throw
 * SQLException while constructing it.
 */
public interface IReplicaManager extends IRunnableManager, IEventManager
	{
		/**
		 * Update state of the replica in the queue table.
		 * @param ri
		 * @param state
		 * @throws SQLException Exception if happens.
		 */
		public void updateReplicaState(final ReplicaInfo ri, final boolean state) throws SQLException;
		
		/**
		 * @param handler
		 */
		public void register(final IReplicaHandler handler);
		
		/**
		 * @param handler
		 */
		public void unregister(final IReplicaHandler handler);
	}
