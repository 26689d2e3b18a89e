package com.belmemex.p2prs.dispatch;

import com.belmemex.p2prs.replica.ReplicaInfo;

/**
 * A manager that takes replica and peer events from the EventDispatcher.
 */
public interface IEventManager
{
	/**
	 * Queues the event for the manager's own thread.
	 * @param ri replica info, or an empty one carrying a peer event
	 */
	public void enqueueEvent( ReplicaInfo ri );
}
