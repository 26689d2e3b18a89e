package com.belmemex.p2prs.storage;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Implementation of the {@link IStorageManager}. Performs storing and extracting
 * of replica data to/from the disk. Implements the interface of destructors.
 */
final class StorageManagerImpl
  implements IDestructive, IStorageManager
{
	/** *************************************************************************
	 * Deploys the storage manager. If service request secure working mode then
	 * built in key material, combined with the service id, is used for the
	 * configuration of the DES algorithm.
	 * <p>
	 * 
	 * @param service
	 *            the replication service owning this storage.
	 */
	StorageManagerImpl(IReplicationService service) throws Exception
	{
		RSErrMessage.throwNullPointerException(service);

		// Home replication path
		File home = new File(service.getHome(), RSIO);
		Logger.trace(this, new StringBuffer("CTOR for: ").
			append(home.getAbsolutePath()).toString());

		// if home does not exists
		if (!home.exists())
		{
			if (!home.mkdir())
			{
				RSErrMessage.throwRuntimeException(RSErrMessage.FAILED_MK_IODIR);
			}
		}

		// assign specified folder as the storage
		if (null != home)
		{
			storage = home;
		}
		
		isSecure = service.isSecureMode();
		
		// create symmetric key for data activity
		if (isSecure)
		{
			Logger.trace(this, new StringBuffer("Enable secure storage for: ").
				append(service.getServiceId()).toString());

      byte[] salt =
        {
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
      
      // dynamically update salt|key
      String svcId = service.getServiceId();
			
      for (int i = 0; i < svcId.length() & i < salt.length; ++i)
      {
      	// mix the service id into the key material
        salt[i] ^= svcId.charAt(i);
      }
      
      DESKeySpec desKeySpec = new DESKeySpec(salt);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
      
      key = keyFactory.generateSecret(desKeySpec);	
		}
	}

  /** ************************************************************************
	 * Isn't need any operation, only traces the destruction.
	 */
	public void destruct()
	{
	  Logger.trace(this, "{} DTOR");
	}

  /** **************************************************************************
	 * Creates directory for the peer under storage root : directory
	 * produced by |storage|pi.getCode|.
	 * 
	 * @param pi
	 *            the Peer which Replication directory has to create.
	 * 
	 * @return true or false
	 */
	public boolean makeDirectory(PeerInfo pi)
	{
		RSErrMessage.throwNullPointerException(pi);

		File rdir = new File(storage, String.valueOf(pi.getCode()));
    Logger.trace(this, new StringBuffer("makeDirectory() for: ").
			append(rdir.getAbsolutePath()).toString());

		// true if the directory exists or was created
		return (rdir.exists() || rdir.mkdir() );
	}

  /** **************************************************************************
	 * Saves data from the given buffer into the replica
	 * storage of this {@link IStorageManager}.
	 * <p>
	 * 
	 * @param replica
	 *            the buffer for serialized RP data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
	 */
  public long saveReplica(byte[] replica, ReplicaInfo ri, boolean justSave) 
    throws IOException, FileNotFoundException
  {
    RSErrMessage.throwNullPointerException(replica);
    RSErrMessage.throwNullPointerException(ri);
		
		RpOutputStream rpos =
			new RpOutputStream(storage, ri, newCipher(Cipher.ENCRYPT_MODE),
        justSave);
			  		
  	try
  	{
  		rpos.write(replica);
  	}
  	finally
  	{
  		rpos.close();
  	}
  	
  	return rpos.getFile().length();
  }

	/** **************************************************************************
	 * Saves data from the {@link File} 'replica' into the replica
	 * storage of this {@link IStorageManager}.
	 * <p>
	 * 
	 * @param replica
	 *            reference to temporally stored replica data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
	 * 
	 * @throws IOException
	 *             if the data cannot be read or written.
	 */
  public long saveReplica(File replica, ReplicaInfo ri, boolean justSave)
    throws IOException
  {
  	RSErrMessage.throwNullPointerException(replica);
		RSErrMessage.throwNullPointerException(ri);
		
		RpOutputStream rpos =
			new RpOutputStream(storage, ri, newCipher(Cipher.ENCRYPT_MODE),
        justSave);

  	FileInputStream fis = null;

		// Replicate the data: 
  	int len = -1;
  	byte[] buff = new byte[128 * 512];
  	
  	try
  	{
  		fis = new FileInputStream(replica);

  		while (-1 != (len = fis.read(buff, 0, buff.length)))
  		{
  			rpos.write(buff, 0, len);
  		}
  	}
  	finally
  	{
  		if (null != fis) fis.close();
  		rpos.close();
  	}
  	buff = null;

  	return rpos.getFile().length();
	}

	/** **************************************************************************
	 * Saves data from the {@link InputStream} into the replica storage of this
	 * {@link IStorageManager}. The input stream is not closed.
	 * <p>
	 * 
	 * @param inputStream
	 *            the input stream with replica data.
   * @param ri replica info.
   * @param justSave to save data immediately.
   * @return length of the stored replica file.
   * 
	 * @throws IOException
	 *             if the data cannot be read or written, or the target storage
	 *             cannot be created.
	 */
  public long saveReplica(InputStream inputStream, ReplicaInfo ri,
                          boolean justSave)
    throws IOException
  {
  	RSErrMessage.throwNullPointerException(ri);
  	RSErrMessage.throwNullPointerException(inputStream);
		
  	RpOutputStream rpos =
			new RpOutputStream(storage, ri, newCipher(Cipher.ENCRYPT_MODE),
        justSave);
  	
  	// Replicate the data:::
  	
  	int len = -1;
  	byte[] buff = new byte[128 * 512];
  	
  	try
  	{
  		while (-1 != (len = inputStream.read(buff, 0, buff.length)))
  		{
  			rpos.write(buff, 0, len);
  		}
  	}
  	finally
  	{
  		rpos.close();
  	}
  	
  	buff = null;
  	
  	return rpos.getFile().length();
  }

  /** **************************************************************************
	 * Gets a file with RP data for the given replica. {@link File#exists()} must
	 * be used as first step to ensure the file is exists and can be used
	 * immediately after checking.
	 * <p>
	 * 
   * @param ri replica info.
   * @return reference to the replica storage.
	 */
  public File getReplica(ReplicaInfo ri)
  {
  	RSErrMessage.throwNullPointerException(ri);
  	
  	return new File(storage, ri.makeName());
  }

	/** **************************************************************************
	 * Gets an {@link InputStream} with decrypted RP data for the given replica.
	 * <p>
	 * 
   * @param ri replica info.
	 * @return an Input stream associated with the given replica.
	 */
  public InputStream getReplicaAsStream(ReplicaInfo ri)
  	throws Exception
  {
  	RSErrMessage.throwNullPointerException(ri);
  	
  	return new RpInputStream(storage, ri, newCipher(Cipher.DECRYPT_MODE));
  }
  
  /** ***************************************************************************
   * 
   * @return the storage directory of this manager.
   */
  public File getStorageDirectory()
  {
  	return storage;
  }

	/** **************************************************************************
	 * Produces full clean up of the storage for the given service.
	 * <p>
	 * 
	 * @param serviceId
	 *            the collaboration service which storage can be cleaned.
	 * 
	 * @return true in the case if initial directory removed successfully,
	 *         otherwise false.
	 */
	public static final boolean removeServiceStorage(String serviceId)
	{
		RSErrMessage.throwNullPointerException(serviceId);
		File svcStorage = ReplicationServiceFactory.createHomePath(serviceId);
		
		Logger.trace(StorageManagerImpl.class, 
				new StringBuffer("REMOVE SERVICE|STORAGE: ").
			append(serviceId).append("|").
			append(svcStorage.getAbsolutePath()).toString());

		return deleteDirs(svcStorage);
	}
	
	/** *****************************************************************
	 * Removes all dir's and files.<br>
   * Caution: this operation cause irreversible loss of the data.
	 * <p>
	 * 
	 * @param dir the file with the path of the directory to be deleted.
	 * 
 	 * @return true if directory deleted, false - otherwise.
	 */
  public static final boolean deleteDirs(File dir)
  {
  	File candir = null;
  	
  	// give up if the canonical path can't be resolved
  	try
  	{
  		candir = dir.getCanonicalFile();
  	}
  	catch (IOException ioe) {return false;}
  	
  	// don't follow paths which resolve elsewhere (e.g. links)
  	if (!candir.equals(dir.getAbsoluteFile()))
  	{
  		return false;
  	}
  	
  	File[] files = candir.listFiles();
  	
  	if (files != null)
  	{
  		for (int i = 0; i < files.length; ++i)
  		{
  			File file = files[i];
  			
  			// non-empty directories can't be deleted directly,
  			// so they get removed recursively
  			boolean deleted = file.delete();
  			
  			if (!deleted)
  			{
  				if (file.isDirectory()) deleteDirs(file);
  			}
  			else
  			{
  				Logger.trace(StorageManagerImpl.class, 
  					new StringBuffer("FILE DELETED: ").
					append(file.getAbsolutePath()).toString());
  			}
  		}
  	}
  	
  	boolean deleted = dir.delete();
  	
  	Logger.trace(StorageManagerImpl.class, 
  				new StringBuffer("DIR's DELETEED: ").append(deleted).
  				append("|").append(dir.getAbsolutePath()).toString());
  	
  	return deleted;
  }
  
  /** *****************************************************************
   * Makes a copy of the source file to the destination location.
	 * <p>
	 * 
	 * @param src source file.
	 * @param dst destination|copy file.
	 * 
 	 * @throws {@link IOException} if files can't be read|written
   *         or {@link NullPointerException} if any of the parameters |@param src,dst| are null.
	 */
  public static final void copy(File src, File dst) throws IOException
  {
  	RSErrMessage.throwNullPointerException(src);
  	RSErrMessage.throwNullPointerException(dst);
  	
    FileInputStream source = null;
    FileOutputStream destination = null;

    try 
    {
        if (!src.exists() || !src.isFile())
        {
            throw new IOException("Invalid file");
        }
        if (!src.canRead())
        {
            throw new IOException("Unreadable file");
        }
        if (dst.exists() && dst.isFile() && !dst.canWrite())
        {
            throw new IOException("Unwriteable file");
        }

        // can overwrite also a previously stored entry.
        source = new FileInputStream(src);
        destination = new FileOutputStream(dst);

        byte[] buffer = new byte[128 * 512];
        int bytesRead;
        while (true)
        {
            bytesRead = source.read(buffer);

            if (bytesRead == -1)
            {
                break;
            }

            destination.write(buffer, 0, bytesRead);
        }
    } 
    finally
    {
        try
        {
            if (source != null)
            {
                source.close();
            }
        } 
        catch (IOException e) 
        {
          Logger.warning(e.getMessage());
        }

        try
        {
            if (destination != null)
            {
                destination.close();
            }
        } 
        catch (IOException e)
        {
          Logger.warning(e.getMessage());
        }
    }
  }

  /** ****************************************************************************
	 * Computes a CRC32 checksum over the stored (raw) replica file.
	 * <p>
	 * 
	 * @param ri
	 *            replica info for the target replica.
	 * 
	 * @return crc or null if the replica file does not exist.
	 */
  public CRC32 calcCRC32(ReplicaInfo ri)
  {
  	CRC32 crc = null;
  	
  	File rf = getReplica(ri);
  	
  	if (rf.exists())
  	{
  		crc = new CRC32();
  		
	  	try 
	  	{
	  		FileInputStream fin = new FileInputStream(rf.getPath());
	  		int n = 0;
	  		byte[] buffer = new byte[128 * 512];

	  		try
	  		{
	  			while ((n = fin.read(buffer)) != -1) 
	  			{
	  				crc.update(buffer, 0, n);
	  			}
	  		} 		
	  		catch (IOException ioe) 
	  		{
          Logger.error(this, ioe);
	  		}

	  		fin.close();
	  	} 
	  	catch (Exception e) 
	  	{
        Logger.error(this, e);
      }
  	}
  	
  	return crc;
  }

	/** **************************************************************************
	 * Creates a DES cipher initialized with the storage key in the given mode.
	 * <p>
	 * 
	 * @return the cipher, or null if the storage is not secure.
	 */
	private final Cipher newCipher(int mode)
		throws IOException
	{
		Cipher cipher = null;
		
		// cipher not needed at all
		if (!isSecure) return cipher;

		try
		{
			cipher = Cipher.getInstance(DES);
	 		cipher.init(mode, key);
		}
		catch (Exception e)
		{
      Logger.error(this, e);
  		throw new IOException(e.getMessage());
		}
		
		return cipher;
	}

  /** **************************************************************************
	 * Reference to the storage directory for this IStorageManager.
	 */
	private File storage = null;

	/** **************************************************************************
	 * Symmetric key used for the encryption|decryption of the storage. Built
	 * while deploying the storage manager in secure mode.
	 */
	private SecretKey key = null;

	/** **************************************************************************
	 * The data can be stored as encrypted or as raw. Use this position for the
	 * appropriate configuration of the storage manager.
	 */
	private boolean isSecure = true;

  /** **************************************************************************
	 * Symmetric key|encryption algorithm for the storage.
	 */
	private static final String DES = "DES";

	/** **************************************
	 * The sub-directory at the end of Home to contain replicas.
	 */
	private static final String RSIO = "rsio";

} // class StorageManagerImpl
