package com.belmemex.p2prs.download;

import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.utils.IRunnableManager;

/**
 * The document's <code>Replica</code> download manager. Facilities to download replicas from seed. 
 * 
 * @see IProgressUpdater
 * @see IRunnableManager
 */
public interface IDownloadManager extends IProgressUpdater, IRunnableManager, IEventManager {
	/**
	 * Returns <code>DownloadDispatcher</code>.
	 * @return the DownloadDispatcher.
	 */
	public IDownloadDispatcher getDownloadDispatcher();
}
