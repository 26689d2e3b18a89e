/*
 * Builds a replication service as a dynamic proxy whose methods answer from a name-keyed map. It
 * then fills that map with an in-memory Derby DbManager, a temp home and the real event
 * dispatcher, storage, peer and queue managers. The test checks that maintain() removes an
 * outbound replica's file and row only once it has no addressee left and the tuner's
 * delete-replicated flag is on. The proxy is made before the managers because each factory takes
 * the service. The managers are put into the map afterwards, and calls made from then on find
 * them.
 */
package com.belmemex.p2prs.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.peer.PeerManagerFactory;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.storage.StorageManagerFactory;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;

import org.junit.Test;

/**
 * Queue maintenance on Derby in one JVM, with the service's own storage, peer and queue managers;
 * the JXTA group and the replication server are stand-ins.
 */
public class QueueMaintenanceTest
{
	/**
	 * Method name to return value for the service proxy. The handler reads this map on every call,
	 * so entries added after the proxy is made are still seen.
	 */
	private final Map<String, Object> parts = new HashMap<>();

	/**
	 * Answers any interface method by its name alone, ignoring arguments, so overloads share one
	 * answer. An unmapped method gets false if it returns boolean, 0 if it returns long, and null
	 * otherwise.
	 */
	private Object stub(Class<?> type, Map<String, Object> values)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type},
				(p, m, args) -> values.containsKey(m.getName()) ? values.get(m.getName())
					: m.getReturnType() == boolean.class ? Boolean.FALSE
					: m.getReturnType() == long.class ? Long.valueOf(0) : null);
	}

	@Test
	public void deliveredOutboundReplicaIsRemovedOnlyWithDeleteReplicatedOn() throws Exception
	{
		File home = Files.createTempDirectory("queue-maintenance-").toFile();
		// Derby's error log goes into the temp home, so derby.log is not written into the working
		// directory.
		System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
		Properties props = new Properties();
		props.setProperty("create", "true");
		parts.put("getDbManager", new DbManager("org.apache.derby.jdbc.EmbeddedDriver",
				"jdbc:derby:memory:queueMaintenance", props));
		parts.put("getHome", home);
		parts.put("getServiceId", "maintenance");
		// Only getPeerGroup is mapped on the domain, and on that group only the peer name and a
		// newly generated peer ID in the default net peer group.
		parts.put("getDomain", stub(IDomain.class, Map.of("getPeerGroup", stub(PeerGroup.class, Map.of(
				"getPeerName", "peerA",
				"getPeerID", IDFactory.newPeerID(PeerGroupID.defaultNetPeerGroupID))))));
		parts.put("getReplicationServer", stub(IReplicationServer.class, Map.of()));
		// The managers below read the service through this proxy, so their entries must be in the
		// map before any code asks for them.
		IReplicationService service = (IReplicationService) stub(IReplicationService.class, parts);
		parts.put("getEventDispatcher", EventDispatcher.newEventDispatcher(service));
		parts.put("getStorageManager", StorageManagerFactory.newStorageManager(service));
		parts.put("getPeerManager", PeerManagerFactory.newPeerManager(service));
		IQueueManager queue = QueueManagerFactory.newQueueManager(service);
		parts.put("getQueueManager", queue);
		PeerInfo b = new PeerInfo("peerB", true, "urn:b", true);
		service.getPeerManager().addPeer(b);

		// an outbound replica, saved and queued as replicate() does, addressed to B
		ReplicaInfo ri = new ReplicaInfo(service.getPeerManager().getMyInfo(), "kept");
		// setSize takes the value returned by saveReplica, and setDlst is chained on the same
		// ReplicaInfo.
		ri.setSize(service.getStorageManager().saveReplica(new byte[300], ri, false)).setDlst(true);
		queue.insertOutboundReplica(null, ri);
		File file = service.getStorageManager().getReplica(ri);

		queue.getTuner().setDeleteReplicated(true);
		// With the flag on but B still an addressee, maintain keeps both the file and the row.
		queue.maintain();
		assertTrue("still addressed to B", file.exists());
		assertNotNull(queue.selectReplica(ri.hash()));

		// B downloaded it (the Subscriber drops B's link); with the tuner off nothing goes
		assertEquals(1, queue.deleteAddressee(ri, b.getCode()));
		queue.getTuner().setDeleteReplicated(false);
		// No addressee is left, but with the flag off maintain still keeps the replica.
		queue.maintain();
		assertTrue(file.exists());

		queue.getTuner().setDeleteReplicated(true);
		// Both conditions now hold, so the file is deleted and selectReplica finds nothing.
		queue.maintain();
		assertFalse(file.exists());
		assertNull(queue.selectReplica(ri.hash()));
	}
}
