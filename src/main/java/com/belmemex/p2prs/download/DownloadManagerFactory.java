package com.belmemex.p2prs.download;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

/**
 * A factory to create required DownloadManager
 */
public class DownloadManagerFactory {
	
	/**
	 * Creates a download manager.
	 *
	 * @param replicationService
	 * @return IDownloadManager
	 */
	public static final IDownloadManager newDownloadManager(
			IReplicationService replicationService) throws SQLException {
		// Each call builds a new manager; nothing is cached.
		return new DownloadManagerImpl(replicationService);
	}
};
