package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.security.DeInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.crypto.Cipher;

/**
 * Implementation of the DES encrypted input stream, which uses the file storage
 * to read and decrypt pre-encrypted RP data.<br>
 */
final class RpInputStream
	extends DeInputStream
{
	/** **************************************************************************
	 * Deploys the input stream with the replica file in the storage directory,
	 * the specified cipher and replica-info.
	 * <p>
	 * 
	 * @param target
	 *            the targeted directory.
	 * @param replicaInfo
	 *            the id of the replica unequally identify the data.
	 * @param cipher
	 *            to decrypt data while reading from storage.
	 * @throws IOException
	 *             if something fails.
	 * @throws FileNotFoundException
	 *             if the replica file cannot be opened.
	 */
	RpInputStream(File target, ReplicaInfo replicaInfo, Cipher cipher)
		throws FileNotFoundException, IOException
	{
		// open the replica file
		FileInputStream fis
		= new FileInputStream(new File(target, replicaInfo.makeName()));

		// setup internal structures of the input stream
		init(fis, cipher, replicaInfo.getZipe());
	}

} // class RpInputStream
