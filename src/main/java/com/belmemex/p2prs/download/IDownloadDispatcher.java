package com.belmemex.p2prs.download;

import com.belmemex.p2prs.dispatch.IEventManager;

/**
 * Dispatcher of the "Does-I-Have Replica" queries; takes the events of completed downloads.
 */
public interface IDownloadDispatcher extends IEventManager
{
	public int getHeavyDataSize();
	public void setHeavyDataSize( int size );
	public boolean isEnabled();
	public void enableDynamics( boolean isEnabled );
}
