/*
 * Saves a 5000-byte patterned buffer through a storage manager built on a minimal service proxy,
 * reads it back and also inspects the bytes on disk. The variants are plain, ciphered with
 * compression, and ciphered under two service ids. Each test gets its own temporary home from the
 * JUnit rule.
 */
package com.belmemex.p2prs.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EnOutputStream/DeInputStream round trip as the storage uses them: saveReplica writes through
 * RpOutputStream, getReplicaAsStream reads through RpInputStream.
 */
public class StorageManagerTest
{
	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** A storage manager of a service that has only a home, a mode and an id. */
	public static IStorageManager newStorage(final File home, final boolean secure) throws Exception
	{
		// Fixes the service id to "svc" for callers that don't care which key is used.
		return newStorage(home, secure, "svc");
	}

	private static IStorageManager newStorage(final File home, final boolean secure, final String id)
		throws Exception
	{
		// Only home, secure mode and service id are answered; every other service method returns
		// null.
		IReplicationService service = (IReplicationService) Proxy.newProxyInstance(
				StorageManagerTest.class.getClassLoader(), new Class[] {IReplicationService.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getHome": return home;
						case "isSecureMode": return secure;
						case "getServiceId": return id;
						default: return null;
					}
				});
		return StorageManagerFactory.newStorageManager(service);
	}

	private static byte[] data()
	{
		byte[] data = new byte[5000];
		// The values cycle 0..6, so the data compresses well; the length check in the ciphered
		// test depends on that.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7);
		return data;
	}

	private byte[] roundTrip(boolean secure, boolean zipe, byte[] data) throws Exception
	{
		IStorageManager storage = newStorage(home.getRoot(), secure);
		PeerInfo maker = PeerInfo.valueOf(5L);
		// The maker's directory is made and checked before saveReplica writes into it.
		assertTrue(storage.makeDirectory(maker));
		ReplicaInfo ri = new ReplicaInfo(maker, 1000L, "t").setZipe(zipe);
		storage.saveReplica(data, ri, false);
		try (InputStream in = storage.getReplicaAsStream(ri))
		{
			assertArrayEquals(data, in.readAllBytes());
			in.close(); // and closed once more by the try: a second close does nothing
		}
		// Returns the file as stored, not the decoded stream, so callers can check the on-disk
		// form.
		return Files.readAllBytes(storage.getReplica(ri).toPath());
	}

	@Test
	public void cipheredAndCompressedRoundTrip() throws Exception
	{
		byte[] data = data();
		byte[] stored = roundTrip(true, true, data);
		// Compression makes the stored file shorter than the 5000 input bytes, even after
		// ciphering.
		assertTrue(stored.length < data.length);
		// the gzip stream was enciphered: its magic number is gone
		assertFalse(stored[0] == 0x1f && stored[1] == (byte) 0x8b);
	}

	@Test
	public void servicesWithOtherIdsEncipherWithOtherKeys() throws Exception
	{
		ReplicaInfo ri = new ReplicaInfo(PeerInfo.valueOf(5L), 1000L, "t");
		byte[][] stored = new byte[2][];
		String[] ids = {"one", "two"};
		for (int i = 0; i < ids.length; i++)
		{
			// Each id gets its own folder, so the same ReplicaInfo and data land in two files and
			// only the service id differs between them.
			IStorageManager storage = newStorage(home.newFolder(ids[i]), true, ids[i]);
			assertTrue(storage.makeDirectory(ri.getPeerInfo()));
			storage.saveReplica(data(), ri, false);
			stored[i] = Files.readAllBytes(storage.getReplica(ri).toPath());
		}
		assertFalse(Arrays.equals(stored[0], stored[1]));
	}

	@Test
	public void plainRoundTripStoresDataAsIs() throws Exception
	{
		byte[] data = data();
		// With secure mode and zipe both off, the file holds the input byte for byte.
		assertArrayEquals(data, roundTrip(false, false, data));
	}
}
