package com.belmemex.p2prs.storage;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.security.EnOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

/**
 * Implementation of the DES encrypted output stream, which uses the file storage
 * to write encrypted RP data.<br>
 */
final class RpOutputStream
	extends EnOutputStream
{
	/** **************************************************************************
	 * Deploys the output stream with the replica file in the storage directory,
	 * the specified cipher and replica-info. Fails if the replica file already
	 * exists.
	 * <p>
	 * 
	 * @param target
	 *            the targeted directory.
	 * @param replicaInfo
	 *            the id of the replica unequally identify the data.
	 * @param cipher
	 *            to encrypt data before writing to storage.
	 * @param justSave
	 *            to push the data to the drive.
	 * @throws IOException
	 *             if something fails.
	 * @throws FileNotFoundException
	 *             if the replica file cannot be created.
	 */
  RpOutputStream(File target, ReplicaInfo replicaInfo, Cipher cipher,
                 boolean justSave)
		throws FileNotFoundException, IOException
	{	
		// create handle to the replica file
		outFile = new File(target, replicaInfo.makeName());
		if (true == outFile.exists())
  		{
      Logger.trace(this, new StringBuffer("FAE: ").
        append(outFile.getAbsolutePath()).toString());
			RSErrMessage.throwRuntimeException(RSErrMessage.FILE_ALR_EXISTS);
  		}
  		
		FileOutputStream fos = new FileOutputStream(outFile);

		// setup internal structures of the output stream
		init(fos, cipher, replicaInfo.getZipe(), justSave);
	}

	/** ***************************************************************
	 * 
	 * @return the replica file this stream writes to.
	 */
	File getFile() { return outFile; }

	// Reference to the replica file in the storage.
	private File outFile = null;

} // class RpOutputStream
