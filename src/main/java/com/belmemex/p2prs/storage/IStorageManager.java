package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Service to manage storage of replica data for certain collaboration.
 */
public interface IStorageManager {
  /** **************************************************************************
	 * Creates directory for the given peer under storage root.
	 * <p>
	 * 
	 * @param pi
	 *            the peer info whose directory has to be created.
	 * 
	 * @return true if the directory exists or was created, otherwise false.
	 */
	public boolean makeDirectory(PeerInfo pi);

  /** **************************************************************************
   * Computes CRC32 for the replica data which has been installed for replica
   * info.
   * <p>
   * 
   * @param ri replica info for the target replica.
   * 
   * @return crc or null.
   */
  public CRC32 calcCRC32(ReplicaInfo ri);

	/** **************************************************************************
	 * Saves data from the given buffer into the replica storage.
	 * <p>
	 * 
	 * @param replica
	 *            the buffer of serialized RP data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
	 */
  public long saveReplica(byte[] replica, ReplicaInfo ri, boolean justSave)
			throws IOException, FileNotFoundException;

  /** **************************************************************************
   * Saves data from the {@link File} 'replica' into the replica storage.
   * 
   * @param replica
   *            reference to temporally stored replica data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
   */
  public long saveReplica(File replica, ReplicaInfo ri, boolean justSave)
    throws IOException;

	/** **************************************************************************
	 * Saves data from the {@link InputStream} into the replica storage.
	 * <p>
	 * 
	 * @param inputStream
	 *            the input stream with replica data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
	 */
  public long saveReplica(InputStream inputStream, ReplicaInfo ri,
                          boolean justSave)
		throws IOException;

	/** **************************************************************************
	 * Gets a file with RP data for the given replica. {@link File#exists()} must
	 * be used as first step to ensure the file is exists and can be used
	 * immediately after checking.
	 * <p>
	 * 
   * @param ri replica info.
   * @return reference to the replica storage.
	 */
  public File getReplica(ReplicaInfo ri);

	/** **************************************************************************
	 * Gets an {@link InputStream} with RP data for the given replica.
	 * <p>
	 * 
   * @param ri replica info.
	 * @return an Input stream associated with the given replica.
	 */
  public InputStream getReplicaAsStream(ReplicaInfo ri)
		 throws Exception;
}
