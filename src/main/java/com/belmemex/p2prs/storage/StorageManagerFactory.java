package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.IReplicationService;

import java.io.File;
import java.io.IOException;

/**
 * Factory to produce {@link IStorageManager}s or do some cleaning job. Has
 * some static file system helpers used by the services.
 */
public class StorageManagerFactory
{
	/** **************************************************************************
	 * Produces the newly created and deployed to the service storage management
	 * entity.
	 * <p>
	 * 
	 * @param service
	 *            for which new storage manager should build up.            
	 *            
	 * @return new storage manager.
	 */
	public static final 
		IStorageManager newStorageManager(IReplicationService service)
			throws Exception
	{
		return new StorageManagerImpl(service);
	}

	/** **************************************************************************
	 * Copies file from the src to the dst.
	 * <p>
	 * 
	 * @param src
	 *            reference to the source file.
	 * @param dst
	 *            reference to the destination file.
	 * 
	 *  @throws IOException 
	 *  								if the files can't be read or written.
	 */
	public static final void copy(File src, File dst) throws IOException
	{
		StorageManagerImpl.copy(src, dst);
	}

	/** **************************************************************************
	 * Produces full clean up of the storage for the given service.
	 * <p>
	 * 
	 * @param serviceId
	 *            the id of the service which storage can be cleaned.
	 * 
	 * @return true in the case if initial directory removed successfully,
	 *         otherwise false.
	 */
	public static final boolean removeServiceStorage(String serviceId)
	{
		return StorageManagerImpl.removeServiceStorage(serviceId);
	}

	/** **************************************************************************
	 * Removes the given directory with all its dir's and files.
	 * <p>
	 * 
	 * @param dir the directory to be deleted.
	 * 
	 * @return true if the directory was deleted, otherwise false.
	 */
	public static final boolean deleteDirs(File dir)
	{
		return StorageManagerImpl.deleteDirs(dir);
	}

} // class StorageManagerFactory
