/*
 * Exercises the replication queue's rules on an in-memory Derby database, using real managers
 * reached through one proxied IReplicationService. The tests run in name order and share static
 * state: the service and peers B and C from createManagers, plus the requests, handled, held and
 * served collections. Tests fill those collections and the Connection answering threads read them.
 * a_ runs first, so its sums see only its own two replicas. A latch in held delays one peer's
 * answer until a test counts it down, which lets a test watch a link or a download while it is
 * still in progress.
 */
package com.belmemex.p2prs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.ThreadPoolEvent;
import com.belmemex.core.thread.pool.ThreadPoolListener;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.p2prs.client.ReplicationClientFactory;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.download.DownloadManagerFactory;
import com.belmemex.p2prs.download.Downloader;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.peer.PeerManagerFactory;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.QueueManagerFactory;
import com.belmemex.p2prs.replica.IReplicaManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.storage.StorageManagerFactory;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The queue's rules on Derby in one JVM: the service's own storage, peer, queue, client, event
 * dispatcher and download managers, joined as ReplicationServiceImpl joins them; only the network
 * (INetFactory) and the JXTA group are stand-ins. The stand-in network answers as a peer's
 * Subscriber does: Handle-Replica requests are parsed and answered with the response form, and
 * Download requests get the status line and the replica's bytes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueueRulesTest
{
    /**
     * Proxy that answers each IReplicationService getter from parts; it is built once in
     * createManagers.
     */
    private static IReplicationService service;
    /**
     * Values returned by service, keyed by the name of the getter that returns them.
     */
    private static final Map<String, Object> parts = new HashMap<>();
    /**
     * Peers B and C, both added with server addresses; a replica sent to every alive peer gets a
     * link to each of them.
     */
    private static PeerInfo b;
    private static PeerInfo c;
    /** Requests the peers got, as "<peer name>|<request line>". */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Parsed Handle-Replica requests. */
    private static final List<MessagingProtocol> handled = new CopyOnWriteArrayList<>();
    /** Peers whose answer waits on the latch; the answer is then a failure status. */
    private static final Map<String, CountDownLatch> held = new HashMap<>();
    /** Data served to Download requests. */
    private static final Map<Long, byte[]> served = new HashMap<>();

    /**
     * Builds the database, the service proxy and the managers once for all tests. The managers
     * come after the proxy because each factory takes it. Each one is put into parts before the
     * next is made, so a later manager can reach an earlier one through service.
     */
    @BeforeClass
    public static void createManagers() throws Exception
    {
        File home = Files.createTempDirectory("queue-rules-").toFile();
        // Keeps Derby's error log in the temporary home rather than the working directory.
        System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
        Properties props = new Properties();
        // With create=true, Derby creates the in-memory database queueRules on the first
        // connection.
        props.setProperty("create", "true");
        parts.put("getDbManager", new DbManager("org.apache.derby.jdbc.EmbeddedDriver",
            "jdbc:derby:memory:queueRules", props));
        parts.put("getHome", home);
        parts.put("getServiceId", "rules");
        // The domain's peer group is named peerA with a fresh peer ID, and the domain reports
        // itself enabled under the name rules; any other call gets zero or null from stub.
        parts.put("getDomain", stub(IDomain.class, Map.of("getPeerGroup", stub(PeerGroup.class, Map.of(
            "getPeerName", "peerA",
            "getPeerID", IDFactory.newPeerID(PeerGroupID.defaultNetPeerGroupID))),
            "isEnabled", true, "getName", "rules")));
        parts.put("getReplicationServer", stub(IReplicationServer.class, Map.of()));
        parts.put("getReplicaManager", stub(IReplicaManager.class, Map.of()));
        // Methods named in parts return the stored value and getNetFactory returns netFactory. Any
        // other method returns zero for boolean, long, int and byte return types and null
        // otherwise.
        service = (IReplicationService) Proxy.newProxyInstance(QueueRulesTest.class.getClassLoader(),
            new Class[] { IReplicationService.class }, (proxy, method, args) -> {
                if (method.getName().equals("getNetFactory"))
                {
                    return netFactory;
                }
                return parts.containsKey(method.getName()) ? parts.get(method.getName())
                    : zero(method.getReturnType());
            });
        parts.put("getEventDispatcher", EventDispatcher.newEventDispatcher(service));
        parts.put("getStorageManager", StorageManagerFactory.newStorageManager(service));
        parts.put("getPeerManager", PeerManagerFactory.newPeerManager(service));
        parts.put("getQueueManager", QueueManagerFactory.newQueueManager(service));
        parts.put("getDownloadManager", DownloadManagerFactory.newDownloadManager(service));
        parts.put("getReplicationClient", ReplicationClientFactory.newReplicationClient(service));
        // Called after every manager, including the replication client, is in parts.
        service.getQueueManager().updateClient();

        // Each server address is a pipe advertisement document built by serverAddress.
        b = new PeerInfo("peerB", true, "urn:b", true).setServerAddress(serverAddress("b"));
        c = new PeerInfo("peerC", true, "urn:c", true).setServerAddress(serverAddress("c"));
        service.getPeerManager().addPeer(b);
        service.getPeerManager().addPeer(c);
    }

    /**
     * Destructs the client first and the DbManager last, so the database is the last part to go.
     */
    @AfterClass
    public static void destructManagers()
    {
        for (String part : new String[] { "getReplicationClient", "getDownloadManager",
            "getQueueManager", "getPeerManager", "getDbManager" })
        {
            ((com.belmemex.p2ptl.destructive.IDestructive) parts.get(part)).destruct();
        }
    }

    /**
     * The queue holds only this test's two 100-byte replicas. "all" is linked to B and C, and
     * "one" only to C, giving three links at status 0. The size sums count each link, so B alone
     * gives 100 and all three links give 300.
     */
    @Test
    public void a_outboundReplicaIsLinkedToEveryAlivePeerOrToTheNamedOnesOnly() throws Exception
    {
        // With null peers and multi set, the replica is linked to each alive peer.
        ReplicaInfo all = outbound("all", 100, 0, true, null);
        assertEquals("peerB=0 peerC=0", links(all));
        // With multi cleared and an explicit list, only peer C gets a link.
        ReplicaInfo one = outbound("one", 100, 0, false, Collections.singletonList(c));
        assertEquals("peerC=0", links(one));
        // dump()'s sums and counts answer on Derby
        assertEquals(100, service.getQueueManager().getReplicasSize(true, b));
        assertEquals(300, service.getQueueManager().getReplicasSize(true, null));
        assertEquals(3, service.getQueueManager().getActiveReplicasCount(null));
        assertEquals(2, service.getQueueManager().getReplicasCount(true, true));
    }

    /**
     * Follows one replica's links through successive handle() calls while peer C's answer is held
     * on a latch, so C's link can be seen waiting and then refused. Publishers write statuses on
     * their own threads, so the link string is polled rather than read once.
     */
    @Test
    public void b_linksGoNotifyingThenNotifiedOnThePeersAnswerAndBackWhenNoPublisherRuns()
        throws Exception
    {
        CountDownLatch answerOfC = new CountDownLatch(1);
        held.put("peerC", answerOfC);
        ReplicaInfo ri = outbound("states", 100, 0, true, null);
        // one publisher at a time until one has finished: B first, then C
        service.getQueueManager().handle();
        // B answers at once, so its link reaches 2 while C has not yet been tried.
        awaitLinks(ri, "peerB=2 peerC=0");
        // handle() starts the next peer only when no publisher runs, which is why this wait comes
        // before the second call.
        awaitNoPublisher();
        service.getQueueManager().handle();
        awaitLinks(ri, "peerB=2 peerC=1");
        // C's publisher still waits for the answer, so its link stays NOTIFYING
        service.getQueueManager().handle();
        // A third handle() while C's publisher is still blocked changes neither link.
        assertEquals("peerB=2 peerC=1", links(ri));
        // C refuses; once no publisher runs the link is NOT NOTIFIED again, and sent again
        answerOfC.countDown();
        awaitNoPublisher();
        // With the latch gone, C's next request gets the normal response instead of the failure
        // status.
        held.clear();
        // Cleared so that the first request recorded is the one sent to C again.
        requests.clear();
        service.getQueueManager().handle();
        awaitLinks(ri, "peerB=2 peerC=2");
        // The resent request carries the prefix that answer parses with fromHrRequest.
        assertTrue(requests.toString(), requests.get(0).startsWith("peerC|10;"));
    }

    /**
     * A real-time replica of 1500 bytes goes to B and C. Once both confirm, the replica has no
     * links left. Each parsed request must carry the replica's ruid, type and CRC, plus the stored
     * file's bytes as its real-time data.
     */
    @Test
    public void c_realTimeReplicaTravelsInsideTheRequestAndItsLinksGoOnConfirmation() throws Exception
    {
        // Cleared so that handled holds only this replica's requests, one per peer.
        handled.clear();
        ReplicaInfo ri = outbound("rt", 1500, ReplicaInfo.REAL_TIME_PRIORITY, true, null);
        service.getQueueManager().handle();
        // An empty string means no link row is left for this replica.
        awaitLinks(ri, "");
        byte[] data = Files.readAllBytes(service.getStorageManager().getReplica(ri).toPath());
        for (MessagingProtocol request : handled)
        {
            ReplicaInfo got = (ReplicaInfo) request.getReplicas().get(0);
            assertEquals(ri.getRuid(), got.getRuid());
            assertEquals("rt", got.getType());
            assertEquals(ri.getCrc(), got.getCrc());
            assertArrayEquals(data, got.getRtData());
        }
        assertEquals(2, handled.size());
    }

    @Test
    public void d_oneInboundReplicaIsDownloadedOnceThenMarkedDownloaded() throws Exception
    {
        byte[] data = new byte[20000];
        // Seed 5 gives the same 20000 bytes on every run, and their CRC32 is the checksum the
        // replica declares.
        new Random(5).nextBytes(data);
        CRC32 crc = new CRC32();
        crc.update(data);
        ReplicaInfo ri = new ReplicaInfo(b, "in").setSize(data.length).setCrc(crc.getValue());
        // The Connection serves these bytes to a download request for this ruid.
        served.put(ri.getRuid(), data);
        CountDownLatch answerOfB = new CountDownLatch(1);
        // Holding B keeps the first download waiting for its answer while the second event
        // arrives.
        held.put("peerB", answerOfB);
        requests.clear();
        assertEquals(2, service.getQueueManager().insertInboundReplica(ri));
        service.getDownloadManager().start();
        service.getDownloadManager().enqueueEvent(ri);
        awaitRequests(1);
        // a second pass while the first download runs starts no second one
        service.getDownloadManager().enqueueEvent(ReplicaInfo.valueOf(b));
        // Four seconds leave time for a second download to send its own request, if one had
        // started.
        Thread.sleep(4000);
        assertEquals(requests.toString(), 1, requests.size());
        // The single request went to peer B and lacks the Handle-Replica prefix, so answer treated
        // it as a download.
        assertTrue(requests.get(0), requests.get(0).startsWith("peerB|15;"));
        answerOfB.countDown();
        long end = System.currentTimeMillis() + 10000;
        // getDlst turns true once the download has been stored; it is polled for up to 10 s.
        while (!service.getQueueManager().selectReplica(ri.hash()).getDlst())
        {
            assertTrue("not marked downloaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The stored file must match the served bytes exactly.
        assertArrayEquals(data, Files.readAllBytes(service.getStorageManager().getReplica(ri).toPath()));
    }

    /**
     * A priority set on the download manager while a download is blocked must reach the running
     * Downloader. The listener records the source of every worker the pool activates, so that
     * Downloader can be found afterwards.
     */
    @Test
    public void e_aRunningDownloaderTakesTheDownloadManagersPriority() throws Exception
    {
        List<Object> workers = new CopyOnWriteArrayList<>();
        ThreadPoolListener listener = new ThreadPoolListener()
        {
            public void workerWillBeActivated(ThreadPoolEvent e) { workers.add(e.getSource()); }
            public void afterRunWorker(WorkerEvent e) {}
        };
        ThreadPool.getInstance().addThreadPoolListener(listener);
        // a priority set while a download runs reaches its downloader
        CRC32 crc = new CRC32();
        crc.update(new byte[3]);
        ReplicaInfo ri = new ReplicaInfo(b, "prio").setSize(3).setCrc(crc.getValue());
        // Three zero bytes are served, matching the size 3 and the CRC computed just above.
        served.put(ri.getRuid(), new byte[3]);
        CountDownLatch answerOfB = new CountDownLatch(1);
        held.put("peerB", answerOfB);
        requests.clear();
        service.getQueueManager().insertInboundReplica(ri);
        service.getDownloadManager().enqueueEvent(ri);
        // The request shows that the Downloader is running and now blocked on B's answer.
        awaitRequests(1);
        // Set while the download still waits for B's answer.
        service.getDownloadManager().setPriority(3);
        answerOfB.countDown();
        // The Downloader was activated before it sent its request, so the listener has already
        // recorded it.
        ThreadPool.getInstance().removeThreadPoolListener(listener);
        held.clear();
        for (long end = System.currentTimeMillis() + 10000; !service.getQueueManager().selectReplica(ri.hash()).getDlst();)
        {
            assertTrue("not marked downloaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Takes the first Downloader recorded; workers may also hold the sources of other kinds of
        // workers.
        Downloader downloader = (Downloader) workers.stream().filter(w -> w instanceof Downloader).findFirst().get();
        assertEquals(3, downloader.getPriority());
    }

    /**
     * A database already present at the service home's rsdb must be opened by create() even with
     * no extra connection properties, at least far enough for the queue manager to exist.
     */
    @Test
    public void e_createOpensAnExistingDatabaseWhenNoConnectionPropertiesAreSet() throws Exception
    {
        // Gives this service its own temporary home, apart from the shared in-memory database.
        ReplicationServiceImpl.setRsHome(Files.createTempDirectory("rs-create-").toFile(), null);
        ReplicationServiceImpl rs = new ReplicationServiceImpl("create", (IDomain) parts.get("getDomain"), false);
        // Creates the Derby database rsdb inside that home beforehand, so create() finds an
        // existing one.
        DriverManager.getConnection("jdbc:derby:" + new File(rs.getHome(), "rsdb") + ";create=true").close();
        // create() then reads the test's settings beside DbManager: no additional connection properties
        ReplicationServiceImpl.replicationServiceClass = DbManager.class;
        try
        {
            rs.create();
        }
        catch (NullPointerException e)
        {
            // the stand-in group has no discovery service for the replication server
        }
        finally
        {
            // Reset in finally so that later tests see it null again.
            ReplicationServiceImpl.replicationServiceClass = null;
        }
        // The queue manager exists despite the NullPointerException caught above.
        assertNotNull(rs.getQueueManager());
    }

    /**
     * Starts the replication server on eleven connections that never send a request. With the
     * first ten held by waiting subscribers, the eleventh must be closed within 10 s while the
     * tenth stays open.
     */
    @Test
    public void s_aConnectionOverTheServersTenSubscribersIsClosed() throws Exception
    {
        // eleven connections whose requests never come, so the first ten subscribers keep waiting
        LinkedBlockingQueue<INetClient> incoming = new LinkedBlockingQueue<>();
        List<CountDownLatch> shut = new java.util.ArrayList<>();
        for (int i = 0; i < 11; i++)
        {
            CountDownLatch closed = new CountDownLatch(1);
            shut.add(closed);
            String name = "client" + i;
            // Each connection's read blocks until that connection is closed, then reports end of
            // stream.
            InputStream in = new InputStream()
            {
                public int read() throws IOException
                {
                    try
                    {
                        closed.await();
                    }
                    catch (InterruptedException e)
                    {
                        throw new IOException(e);
                    }
                    return -1;
                }
            };
            // close releases the read and marks the connection closed; any other method returns
            // the connection's name.
            incoming.add((INetClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { INetClient.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "close": closed.countDown(); return null;
                        case "getInputStream": return in;
                        case "getOutputStream": return OutputStream.nullOutputStream();
                        case "isClosed": return closed.getCount() == 0;
                        default: return name;
                    }
                }));
        }
        // accept hands out the queued connections in order and blocks once they are all taken.
        Object server = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { com.belmemex.p2prs.transport.INetServer.class },
            (proxy, method, args) -> method.getName().equals("accept") ? incoming.take() : "server");
        Object net = stub(INetFactory.class, Map.of("newServer", server));
        // Passes every call on to service except getNetFactory, which returns the factory whose
        // newServer gives back server.
        IReplicationService own = (IReplicationService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { IReplicationService.class }, (proxy, method, args) ->
                method.getName().equals("getNetFactory") ? net : method.invoke(service, args));
        IReplicationServer rs = com.belmemex.p2prs.server.ReplicationServerFactory.newReplicationServer(own);
        rs.start();
        try
        {
            // Index 10 is the eleventh connection; index 9, the tenth, must still be open.
            assertTrue("not closed", shut.get(10).await(10, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals(1, shut.get(9).getCount());
        }
        finally
        {
            ((com.belmemex.p2ptl.destructive.IDestructive) rs).destruct();
        }
    }

    /** An outbound replica saved by the storage and queued as replicate()/send() queue it. */
    private static ReplicaInfo outbound(String type, int size, int prio, boolean multi, List peers)
        throws Exception
    {
        byte[] data = new byte[size];
        // Seeding with the size gives the same data for a given size on every run.
        new Random(size).nextBytes(data);
        ReplicaInfo ri = new ReplicaInfo(service.getPeerManager().getMyInfo(), type);
        ri.setPrio(prio).setMulti(multi);
        // The size is taken from saveReplica's result, and the replica is marked downloaded, the
        // flag getDlst reads.
        ri.setSize(service.getStorageManager().saveReplica(data, ri, false)).setDlst(true);
        // The CRC is computed by the storage manager from the saved file.
        ri.setCrc(service.getStorageManager().calcCRC32(ri).getValue());
        // null peers means every alive peer, as a_ shows.
        service.getQueueManager().insertOutboundReplica(peers, ri);
        Thread.sleep(2);
        return ri;
    }

    /** The replica's links as "peer=status ..." by peer name. */
    private static String links(ReplicaInfo ri) throws Exception
    {
        // Builds a string such as "peerB=2 peerC=0" from the replica's link rows joined to their
        // peers, ordered by peer ID; with no rows it stays empty.
        StringBuilder sb = new StringBuilder();
        DbManager db = service.getDbManager();
        try (Statement st = db.getConnection().createStatement();
            ResultSet rs = st.executeQuery("SELECT P.PEER_ID, A.STATUS FROM RADDRESSEE A JOIN RPEERADDRESS P"
                + " ON A.PEER_CODE = P.PEER_CODE WHERE A.RP_CODE = " + ri.hash() + " ORDER BY P.PEER_ID"))
        {
            while (rs.next())
            {
                sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1)).append('=').append(rs.getInt(2));
            }
        }
        // Commits to end the read's transaction on the shared connection.
        db.commit();
        return sb.toString();
    }

    private static void awaitLinks(ReplicaInfo ri, String expected) throws Exception
    {
        // Polls every 50 ms for up to 10 s, then asserts once more, so a timeout fails with the
        // last value seen.
        long end = System.currentTimeMillis() + 10000;
        while (!links(ri).equals(expected) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(expected, links(ri));
    }

    /**
     * Waits (at most 10 s) until no publisher runs: one ends a little after its link is written,
     * and handle() takes the next peer only when none runs.
     */
    private static void awaitNoPublisher() throws InterruptedException
    {
        // Returns quietly on timeout; the caller's next assertion then fails instead.
        long end = System.currentTimeMillis() + 10000;
        while (service.getReplicationClient().existsRunning() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
    }

    private static void awaitRequests(int n) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (requests.size() < n && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        // The final check demands exactly n, so an extra request fails the test too.
        assertEquals(requests.toString(), n, requests.size());
    }

    /**
     * A peer serialized without a server address and read back must equal B, which has the same
     * name, and must report no resolved server and no address.
     */
    @Test
    public void p_aPeerReadFromItsAnnouncementIsTheSamePeerAndHasNoServerWhenItSentNone()
        throws Exception
    {
        PeerInfo unnamed = new PeerInfo("peerB", true, null, true);
        unnamed.resolveHostAddress();
        PeerInfo read = PeerInfo.valueOf(unnamed.serialize());
        assertEquals(false, read.isServerResolved());
        assertEquals(null, read.getAddress());
        // A set of B and the copy holds one element, so equals and hashCode treat them as one
        // peer.
        assertEquals(1, new java.util.HashSet<>(Arrays.asList(b, read)).size());
    }

    /**
     * A peer first stored not alive must be stored alive when a newly created peer manager adds
     * it.
     */
    @Test
    public void p_aPeerStoredNotAliveIsAddedAgainAfterARestart() throws Exception
    {
        service.getPeerManager().addPeer(new PeerInfo("peerD", false, false));
        // a restart loads only the peers stored alive
        var restarted = PeerManagerFactory.newPeerManager(service);
        PeerInfo d = new PeerInfo("peerD", true, "urn:d", true);
        try
        {
            restarted.addPeer(d);
            // ALIVE must read 1 after the alive peer is added again.
            assertEquals("1", firstValueOf("SELECT ALIVE FROM RPEERADDRESS WHERE PEER_ID = 'peerD'"));
        }
        finally
        {
            ((com.belmemex.p2ptl.destructive.IDestructive) restarted).destruct();
            // Cleanup goes through the service's own peer manager.
            service.getPeerManager().deletePeer(d);
        }
    }

    /**
     * An inbound replica of a peer counts toward that peer's inbound size and its replica list.
     */
    @Test
    public void p_inboundSizeAndListOfOnePeerAreThoseOfTheReplicasItMade() throws Exception
    {
        // a peer stored not alive: its replica is not downloaded
        PeerInfo e = new PeerInfo("peerE", false, false);
        service.getPeerManager().addPeer(e);
        assertEquals(2, service.getQueueManager().insertInboundReplica(new ReplicaInfo(e, "in").setSize(700)));
        try
        {
            // 700 is the size of the peer's only replica.
            assertEquals(700, service.getQueueManager().getReplicasSize(false, e));
            assertEquals(1, service.getQueueManager().getReplicasSize(false, null, e).size());
        }
        finally
        {
            // Removed in finally so that later tests' inbound sums are unaffected.
            service.getQueueManager().deleteInboundInfo(e);
            service.getPeerManager().deletePeer(e);
        }
    }

    /**
     * Two deletes waiting together on the update lock must both succeed once it is released.
     */
    @Test
    public void p_peersDeletedOnTwoThreadsAtOnceAreBothDeleted() throws Exception
    {
        PeerInfo[] peers = { new PeerInfo("peerX", false, false), new PeerInfo("peerY", false, false) };
        for (PeerInfo p : peers)
        {
            service.getPeerManager().addPeer(p);
        }
        // each delete waits for the update lock, held here until both wait
        service.getDbManager().acquireUpdate();
        List<Thread> threads = new java.util.ArrayList<>();
        for (PeerInfo p : peers)
        {
            Thread t = new Thread(() -> {
                try
                {
                    service.getPeerManager().deletePeer(p);
                }
                catch (Exception e)
                {
                    // the count below tells
                }
            });
            t.start();
            // Waits until the thread is in a timed wait, taken here as waiting for the lock, or
            // has ended, before the next thread starts.
            while (t.isAlive() && t.getState() != Thread.State.TIMED_WAITING)
            {
                Thread.sleep(10);
            }
            threads.add(t);
        }
        // Only now can either delete go on, so both were waiting at the same time.
        service.getDbManager().releaseUpdate();
        for (Thread t : threads)
        {
            // Each join is bounded, so a stuck delete makes the count fail instead of hanging the
            // test.
            t.join(10000);
        }
        assertEquals("0", firstValueOf("SELECT COUNT(*) FROM RPEERADDRESS WHERE PEER_ID IN ('peerX', 'peerY')"));
    }

    /** The first column of the query's first row. */
    private static String firstValueOf(String sql) throws Exception
    {
        DbManager db = service.getDbManager();
        try (Statement st = db.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            // Reads the first row without checking that one exists; the commit in finally ends the
            // read even when it throws.
            rs.next();
            return rs.getString(1);
        }
        finally
        {
            db.commit();
        }
    }

    /** The stand-in network: one connection per newClient, answered by the named peer. */
    private static final INetFactory netFactory = new INetFactory()
    {
        // newServer throws; s_ gives its server a factory of its own.
        public com.belmemex.p2prs.transport.INetServer newServer(IDomain d, String s, PeerInfo p,
            boolean secure)
        {
            throw new UnsupportedOperationException();
        }

        public INetClient newClient(IDomain d, String s, PeerInfo peer)
        {
            // One new Connection per client, named by the peer's ID, which is the name held and
            // requests use.
            return new Connection(peer.getId());
        }
    };

    /**
     * One client connection to a named peer. The first line written is taken as the request and
     * answered on a new thread. Answers are read back as byte chunks, and an empty chunk means end
     * of stream.
     */
    private static final class Connection implements INetClient
    {
        private final String peer;
        /**
         * Chunks waiting for the reader; an empty chunk ends the stream.
         */
        private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * volatile because close and isClosed may run on different threads.
         */
        private volatile boolean closed;
        /**
         * Only the first line is a request; each later newline is treated as a closing status.
         */
        private boolean requested;

        Connection(String peer)
        {
            this.peer = peer;
        }

        public boolean isClosed()
        {
            return closed;
        }

        public void close()
        {
            closed = true;
            // Wakes a reader blocked on take, so it sees end of stream.
            answers.add(new byte[0]);
        }

        public OutputStream getOutputStream()
        {
            return new OutputStream()
            {
                public void write(int b)
                {
                    if (b != '\n')
                    {
                        // Bytes collect in line until a newline; line is never reset, since only
                        // the first line is used.
                        line.write(b);
                    }
                    else if (!requested)
                    {
                        requested = true;
                        String request = line.toString();
                        requests.add(peer + "|" + request);
                        // Answered on its own thread, so a held latch never blocks the writer.
                        new Thread(() -> answer(request)).start();
                    }
                    else
                    {
                        // a download's closing status: the uploader then closes
                        answers.add(new byte[0]);
                    }
                }
            };
        }

        private void answer(String request)
        {
            try
            {
                // A latch held for this peer delays the answer; after it, a Handle-Replica request
                // is refused with a failure status, while a download is only delayed.
                CountDownLatch latch = held.get(peer);
                boolean refuse = false;
                if (latch != null)
                {
                    latch.await();
                    refuse = request.startsWith("10;");
                }
                if (request.startsWith("10;"))
                {
                    MessagingProtocol mp = MessagingProtocol.fromHrRequest(request);
                    handled.add(mp);
                    // Either the failure status or the full response, queued as one chunk.
                    answers.add((refuse ? mp.toStatusMessage(false, null) : mp.toHrResponse()).toString().getBytes());
                }
                else
                {
                    // the status line and the data arrive together, as they may from a socket
                    MessagingProtocol mp = MessagingProtocol.fromDlMessage(request);
                    ByteArrayOutputStream both = new ByteArrayOutputStream();
                    both.write(mp.toStatusMessage(true, null).toString().getBytes());
                    // The data comes from served, looked up by the requested replica's ruid.
                    both.write(served.get(((ReplicaInfo) mp.getReplicas().get(0)).getRuid()));
                    answers.add(both.toByteArray());
                }
            }
            catch (InterruptedException | IOException e)
            {
                // the test ended
            }
        }

        public InputStream getInputStream()
        {
            return new InputStream()
            {
                private byte[] chunk = new byte[0];
                private int pos;

                public int read() throws IOException
                {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                public int read(byte[] buf, int off, int len) throws IOException
                {
                    try
                    {
                        // A new chunk is taken only when the current one is used up, so one read
                        // never spans two chunks.
                        if (pos == chunk.length)
                        {
                            chunk = answers.take();
                            pos = 0;
                            if (chunk.length == 0)
                            {
                                return -1;
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        throw new IOException(e);
                    }
                    // Returns at most what is left of this chunk; for example, len 8192 with 5
                    // bytes remaining returns 5.
                    int n = Math.min(len, chunk.length - pos);
                    System.arraycopy(chunk, pos, buf, off, n);
                    pos += n;
                    return n;
                }

                public int available()
                {
                    // Reports only the rest of the current chunk, not the chunks still queued.
                    return chunk.length - pos;
                }
            };
        }
    }

    /** A peer's server address is its server's pipe advertisement. */
    private static String serverAddress(String name)
    {
        // Builds a unicast pipe advertisement with a fresh pipe ID in the net peer group, named
        // after the peer, and returns its XML text.
        PipeAdvertisement adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
            PipeAdvertisement.getAdvertisementType());
        adv.setPipeID(IDFactory.newPipeID(PeerGroupID.defaultNetPeerGroupID));
        adv.setType(PipeService.UnicastType);
        adv.setName(name);
        return adv.getDocument(MimeMediaType.XMLUTF8).toString();
    }

    /**
     * Returns a proxy of type whose methods give the value mapped to their name, or zero's default
     * for the return type; arguments are ignored.
     */
    private static Object stub(Class type, Map<String, Object> values)
    {
        return Proxy.newProxyInstance(QueueRulesTest.class.getClassLoader(), new Class[] { type },
            (proxy, method, args) -> values.containsKey(method.getName()) ? values.get(method.getName())
                : zero(method.getReturnType()));
    }

    /**
     * A proxy call whose primitive return type gets null throws NullPointerException on unboxing.
     * boolean, long, int and byte therefore get their zero here, and every other type gets null.
     */
    private static Object zero(Class type)
    {
        if (type == boolean.class)
        {
            return false;
        }
        if (type == long.class)
        {
            return 0L;
        }
        if (type == int.class)
        {
            return 0;
        }
        if (type == byte.class)
        {
            return (byte) 0;
        }
        return null;
    }
}
