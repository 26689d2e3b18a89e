package com.belmemex.p2prs.server;

import com.belmemex.p2prs.replica.ReplicaEvent;

/**
 * Handler registered with the replication server, told about uploaded replicas.
 */
public interface IReplicaInfoHandler
{
	/**
	 * @return bit mask of the signals wanted: 1 or 2 a replica has been uploaded (the event
	 *         carries it), 4 nothing is left to upload (the event carries no replica)
	 */
	public int getSupportedTypes();

	/**
	 * @param event the signal
	 * @throws Exception logged by the replication server
	 */
	public void handle( ReplicaEvent event ) throws Exception;
}
