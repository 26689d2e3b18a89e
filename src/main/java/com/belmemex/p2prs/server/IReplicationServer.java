package com.belmemex.p2prs.server;

import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.utils.IRunnableManager;

/**
 * This interface represents replication server facility. 
 * 
 */
public interface IReplicationServer 
	extends
		IRunnableManager,
	    IProgressUpdater
{
	/**
	 * Returns current server address. 
	 * 
	 * @return
	 */
	public String getAddress();
	/**
	 * Returns true if the server is listening incoming connections. 
	 * 
	 * @return
	 * @throws InterruptedException
	 */
	public boolean isListening() throws InterruptedException;
	/**
	 * Registers replica info handler.
	 * 
	 * @param handler
	 * @return
	 */
	public boolean register( IReplicaInfoHandler handler );
	
	/**
	 * Unregisters replica info handler.
	 * 
	 * @param handler
	 * @return
	 */
	public boolean unregister( IReplicaInfoHandler handler );
}
