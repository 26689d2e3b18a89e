/*
 * Round-trips protocol messages: each test builds one with a to* method, strips the trailing
 * newline through line(), and parses the result with the matching from* method or with getCode or
 * getStatus. Queue rows come from a ResultSet proxy, while real storage in temporary folders
 * checks that real-time data travels inside the request and reads back unchanged.
 */
package com.belmemex.p2prs.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.storage.StorageManagerTest;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each message as the sender builds it and the receiver, which reads one line, parses it.
 */
public class MessagingProtocolTest
{
	/**
	 * Gives each test new directories and deletes them afterwards, so storages never share files.
	 */
	@Rule
	public TemporaryFolder dirs = new TemporaryFolder();

	/**
	 * Maker and sender code 7; the parsed messages must report this code back.
	 */
	private static final PeerInfo ME = PeerInfo.valueOf(7L);

	/** The line the receiver reads (readLine drops the newline). */
	private static String line(StringBuffer message)
	{
		// Every built message must end in a newline; an empty buffer fails here with
		// StringIndexOutOfBoundsException.
		assertEquals('\n', message.charAt(message.length() - 1));
		return message.substring(0, message.length() - 1);
	}

	/** Rows of the queue select: ruid, crc, type, size, zipe, prio, multi. */
	private static ResultSet rows(final Object[]... rows)
	{
		// The order of these names fixes the position of each value in the row arrays passed in.
		final String[] columns = {IQueueManager.RP_RUID, IQueueManager.RP_CRC, IQueueManager.RP_TYPE,
				IQueueManager.RP_SIZE, IQueueManager.RP_ZIPE, IQueueManager.RP_PRIO,
				IQueueManager.RP_MULTI};
		// A one-element array lets the lambda advance the cursor; starting at -1 makes the first
		// next() move to row 0.
		final int[] at = {-1};
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class[] {ResultSet.class}, (proxy, method, args) -> {
					// next() is true while rows remain; any other call is taken as a getter named
					// by args[0], and an unknown column throws with that name.
					if (method.getName().equals("next")) return ++at[0] < rows.length;
					for (int i = 0; i < columns.length; i++)
						if (columns[i].equals(args[0])) return rows[at[0]][i];
					throw new IllegalArgumentException(String.valueOf(args[0]));
				});
	}

	@Test
	public void hrRequestCarriesReplicasAndRealTimeData() throws Exception
	{
		IStorageManager sender = StorageManagerTest.newStorage(dirs.newFolder(), true);
		IStorageManager receiver = StorageManagerTest.newStorage(dirs.newFolder(), true);
		sender.makeDirectory(ME);
		receiver.makeDirectory(ME);
		// two real-time replicas (the first longer than one 512-byte read) and a plain one
		Map<Long, byte[]> rt = new HashMap<Long, byte[]>();
		rt.put(1L, new byte[1300]);
		rt.put(2L, "small real-time replica".getBytes());
		new Random(1).nextBytes(rt.get(1L));
		for (Map.Entry<Long, byte[]> e : rt.entrySet())
			sender.saveReplica(e.getValue(), new ReplicaInfo(ME, e.getKey(), "t").setZipe(true), false);

		// Rows 1 and 2 match the replicas saved above, so their real-time data goes into the
		// request; row 3 has none saved.
		MessagingProtocol request = MessagingProtocol.toHrRequest(rows(
				new Object[] {1L, 11L, "t", 1300L, "1", 64, "1"},
				new Object[] {2L, 12L, "t", 23L, "1", 127, "0"},
				new Object[] {3L, 13L, "u", 99L, "0", 0, "1"}), ME, sender);
		String line = line(request.getMessage());
		// Field 0 is the message code and field 1 the sender's code, 7.
		assertEquals(MessagingProtocol.MC_HANDLE_REPLICA, MessagingProtocol.getCode(line, 0));
		assertEquals(7L, MessagingProtocol.getCode(line, 1));

		Vector got = MessagingProtocol.fromHrRequest(line).getReplicas();
		assertEquals(3, got.size());
		ReplicaInfo plain = (ReplicaInfo) got.get(2);
		// ruid|crc|size|zipe|prio|type|dlst|multi|maker
		assertTrue(plain.dump().toString().contains("-> 3|13|99|false|0|u|false|true|7|"));
		assertNull(plain.getRtData());
		ReplicaInfo second = (ReplicaInfo) got.get(1);
		assertTrue(second.getZipe());
		assertFalse(second.getMulti());
		assertEquals(127, second.getPrio());
		// as Subscriber does: store the data as it came, then read it back
		for (int i = 0; i < 2; i++)
		{
			ReplicaInfo ri = (ReplicaInfo) got.get(i);
			assertEquals(7L, ri.getMakerCode());
			receiver.saveReplica(ri.getRtData(), ri, true);
			try (InputStream in = receiver.getReplicaAsStream(ri))
			{
				assertArrayEquals(rt.get(ri.getRuid()), in.readAllBytes());
			}
		}
	}

	@Test
	public void hrResponseNamesHandledReplicasBackToSender()
	{
		MessagingProtocol request = MessagingProtocol.toHrRequest(rows(
				new Object[] {5L, 0L, "t", 1L, "0", 0, "1"},
				new Object[] {8L, 0L, "t", 1L, "0", 0, "1"}), ME, null);
		String response = line(MessagingProtocol.fromHrRequest(line(request.getMessage()))
				.toHrResponse());
		// The response lists the handled ruids 5 and 8 in request order, each followed by ';'.
		assertEquals("11;5;8;", response);

		assertTrue(request.getStatus(response));
		request.fromHrResponse(response);
		assertEquals(2, request.getReplicas().size());
		// After parsing the response the request still holds both replicas, in their original
		// order.
		assertEquals(8L, ((ReplicaInfo) request.getReplicas().get(1)).getRuid());
	}

	@Test
	public void failureStatusIsNotSuccess()
	{
		MessagingProtocol mp = MessagingProtocol.toMessagingProtocol(MessagingProtocol.MC_REGISTER_PEER);
		String failure = line(mp.toStatusMessage(false, "why"));
		// The reason text follows the status code after one ';', with no trailing separator.
		assertEquals("22;why", failure);
		assertFalse(mp.getStatus(failure));
		// A success status with a null reason still reads as success.
		assertTrue(mp.getStatus(line(mp.toStatusMessage(true, null))));
	}

	@Test
	public void getCodeOfAFieldThatIsNotThereIsInvalid()
	{
		// An index past the last field gives INVALID_CODE, whether or not the message ends in ';'.
		assertEquals(MessagingProtocol.INVALID_CODE, MessagingProtocol.getCode("10;7;", 3));
		assertEquals(MessagingProtocol.INVALID_CODE, MessagingProtocol.getCode("10;7", 2));
	}

	@Test
	public void dlMessageCarriesRuidAndSize()
	{
		ReplicaInfo ri = new ReplicaInfo(ME, 42L, "t").setSize(4096L);
		MessagingProtocol got = MessagingProtocol.fromDlMessage(line(
				MessagingProtocol.toDlMessage(ri, ME).getMessage()));
		assertEquals(MessagingProtocol.MC_DOWNLOAD_DATA, got.getMessageCode());
		ReplicaInfo back = (ReplicaInfo) got.getReplicas().get(0);
		assertEquals(42L, back.getRuid());
		assertEquals(4096L, back.getSize());
		assertEquals(7L, back.getMakerCode());
	}

	@Test
	public void rpRequestCarriesSerializedPeerInfo()
	{
		// the server address, a pipe advertisement, goes last, so a ';' inside it survives
		PipeAdvertisement server = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
				PipeAdvertisement.getAdvertisementType());
		server.setPipeID(IDFactory.newPipeID(PeerGroupID.defaultNetPeerGroupID));
		server.setType(PipeService.UnicastType);
		// The ';' in the name checks that the last field keeps its separators when the message is
		// split.
		server.setName("rs;server");
		String serialized = "urn:jxta:peer-1;addr;127.0.0.1;true;5;6;"
				+ server.getDocument(MimeMediaType.XMLUTF8).toString();
		PeerInfo peer = PeerInfo.valueOf(serialized);
		PeerInfo got = MessagingProtocol.fromRpRequest(line(
				MessagingProtocol.toRpRequest(peer).getMessage())).getPeerInfo();
		// Serialising the parsed peer must reproduce the original string exactly.
		assertEquals(serialized, got.serialize());
		// The code depends on the peer id alone, so it equals the code of a PeerInfo built from
		// the id.
		assertEquals(new PeerInfo("urn:jxta:peer-1").getCode(), got.getCode());
		assertEquals("rs;server", PeerInfo.getServerName(got.getServerAddress()));
	}
}
