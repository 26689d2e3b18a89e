package com.belmemex.p2prs.replica;

/**
 * Handler registered with the replica manager for the replica types it accepts.
 */
public interface IReplicaHandler
{
	/**
	 * @return the supported replica types: SQL LIKE patterns ('%' any text, '?' one character)
	 *         separated by ';'
	 */
	public String getSupportedType();

	/**
	 * @param event the replica to handle
	 * @return true if the replica is handled, false to leave it to the next matching handler
	 * @throws Exception logged by the replica manager
	 */
	public boolean handle( ReplicaEvent event ) throws Exception;
}
