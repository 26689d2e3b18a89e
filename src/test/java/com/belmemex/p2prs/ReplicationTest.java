/*
 * Drives a small network of separate processes over loopback through the Peer harness: one super
 * edge, RsPeer drivers A and B started once for the class, C started inside test d, and two
 * example programs in test f. Each test writes commands to a driver's stdin and waits for the
 * lines the driver prints, so checks go by output text rather than by calling the service
 * directly. Test methods run in name order and share the static peers, so later tests rely on
 * earlier state: C first appears in d and is used again in e, and z quits all three drivers.
 */
package com.belmemex.p2prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.testing.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The replication service between peers in the Primary Domain, on loopback: a super edge, driver
 * peers A, B (and C, started later) running RsPeer, and two peers running the README's example.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplicationTest
{
    /**
     * Base port: the drivers take the next three ports and the example programs the ones after
     * them, so no two processes bind the same port.
     */
    private static final int SUPER_PORT = 14100;
    private static final long WAIT = 120000;
    private static Peer superEdge;
    private static Peer a;
    private static Peer b;
    private static Peer c;

    /**
     * Starts the super edge first and waits for its prompt, so A and B, which are given its port,
     * find it running; then waits for each driver's READY, which RsPeer prints only after its
     * service has started.
     */
    @BeforeClass
    public static void startPeers() throws Exception
    {
        superEdge = Peer.superEdge("super", SUPER_PORT);
        superEdge.await("To get list of supported commands type: man", WAIT);
        a = Peer.edge("peerA", SUPER_PORT + 1, SUPER_PORT, RsPeer.class.getName());
        b = Peer.edge("peerB", SUPER_PORT + 2, SUPER_PORT, RsPeer.class.getName());
        a.await("READY peerA", WAIT);
        b.await("READY peerB", WAIT);
    }

    @AfterClass
    public static void stopPeers()
    {
        // Closes every peer that was started; c stays null when test d did not run, and any field
        // is null if startup stopped before it was set.
        for (Peer peer : new Peer[] { a, b, c, superEdge })
        {
            if (peer != null)
            {
                peer.close();
            }
        }
    }

    @Test
    public void a_serviceIsCreatedWithItsDatabaseUnderThePeersDirectoryAndDumps() throws Exception
    {
        // These lines come before READY in RsPeer's output, and startPeers already waited for
        // READY, so no wait time is given.
        a.await("SECOND REFUSED", 0);
        a.await("SERVICES 1", 0);
        // Exactly one service home must exist under rs/rsvc, and it must hold both the rsdb and
        // rsio directories.
        File rsvc = new File(a.getDir(), "rs/rsvc");
        File[] homes = rsvc.listFiles();
        assertEquals(1, homes.length);
        assertTrue(new File(homes[0], "rsdb").isDirectory());
        assertTrue(new File(homes[0], "rsio").isDirectory());
        // Taking the line count before sending dump limits the await and the loop below to this
        // dump's output, from that line up to the DUMPED marker.
        int from = a.size();
        a.send("dump");
        int end = a.await(from, "DUMPED", WAIT);
        StringBuilder dump = new StringBuilder();
        for (int i = from; i < end; i++)
        {
            dump.append(a.line(i)).append('\n');
        }
        assertTrue(dump.toString(), dump.indexOf("Domain: Primary Domain") > 0);
        assertTrue(dump.toString(), dump.indexOf("Outbound replicas: 0") > 0);
        assertTrue(dump.toString(), dump.indexOf("Active outbound replicas total size: 0") > 0);
        assertTrue(dump.toString(), dump.indexOf("ID:    peerA") > 0);
    }

    @Test
    public void b_announcedPeersRegisterEachOtherAndGoUnavailableOnAnnounceFalse() throws Exception
    {
        awaitRegistered(a, "peerA", b);
        awaitRegistered(b, "peerB", a);
        // Announcing false must make B unavailable in A's list; announcing true again must reach A
        // both as the handler's PEER line and in the peers listing.
        b.send("announce false");
        awaitPeers(a, "{peerB=false}");
        int from = a.size();
        b.send("announce true");
        a.await(from, "PEER peerB true", WAIT);
        awaitPeers(a, "{peerB=true}");
    }

    @Test
    public void c_replicasOfEveryFormReachTheOtherPeerIntact() throws Exception
    {
        // One replica of each form: byte array, file, stream, and a second byte array with
        // priority 100 and ZIPE true.
        a.send("bytes t1 3000 0 false");
        a.send("file f2.bin 200000 0 true");
        a.send("stream t3 2000 64 false");
        a.send("bytes t4 100000 100 true");
        for (String type : new String[] { "t1", "f2.bin", "t3", "t4" })
        {
            // A SENT line reads SENT TYPE CRC, so the third word is the checksum, and B must
            // report the same type from maker peerA with that checksum. The await text is a
            // regular expression, hence the escaped dot in f2.bin and the $ anchor.
            String crc = a.line(a.await("SENT " + type + " ", WAIT)).split(" ")[2];
            b.await("GOT " + type.replace(".", "\\.") + " \\d+ peerA " + crc + "$", WAIT);
        }
    }

    @Test
    public void d_sentReplicasReachOnlyTheNamedPeers() throws Exception
    {
        // C joins only now, after A's earlier replicas exist, and must register with both A and B.
        c = Peer.edge("peerC", SUPER_PORT + 3, SUPER_PORT, RsPeer.class.getName());
        c.await("READY peerC", WAIT);
        awaitRegistered(c, "peerC", a, b);
        // a peer that comes later gets the replicas made before
        c.await("GOT t4 ", WAIT);
        a.send("send peerB s1 1000");
        a.send("sendto peerB,peerC s2 1500");
        // An empty recipient list (none) is expected to yield no replica, which RsPeer reports as
        // SENT null.
        a.send("sendto none s3 10");
        a.await("SENT null", WAIT);
        b.await("GOT s1 ", WAIT);
        b.await("GOT s2 ", WAIT);
        c.await("GOT s2 ", WAIT);
        // Absence can't be awaited, so the test pauses three seconds to let any wrong delivery of
        // s1 or s3 show up before scanning the output.
        Thread.sleep(3000);
        assertEquals(-1, find(c, "GOT s1 "));
        assertEquals(-1, find(a, "GOT s3 "));
    }

    @Test
    public void e_deletedPeerGetsNothingUntilAddedAgain() throws Exception
    {
        a.send("me");
        a.await("ME peerA true", WAIT);
        // The expected text follows TreeMap order, so peerB comes before peerC.
        awaitPeers(a, "{peerB=true, peerC=true}");
        // After A deletes C, a new replica must reach B but not C; adding the same PeerInfo back
        // must then make C receive e1.
        a.send("delete peerC");
        a.await("DELETED 1", WAIT);
        a.send("bytes e1 500 0 false");
        b.await("GOT e1 ", WAIT);
        assertEquals(-1, find(c, "GOT e1 "));
        a.send("add");
        a.await("ADDED peerC", WAIT);
        c.await("GOT e1 ", WAIT);
    }

    @Test
    public void f_exampleProgramsExchangeTheirFiles() throws Exception
    {
        File dir = Files.createTempDirectory("example-files-").toFile();
        File one = new File(dir, "one.bin");
        File two = new File(dir, "two.txt");
        // A fixed seed makes the 150000-byte input reproducible, so both received copies can be
        // compared byte for byte.
        byte[] data = new byte[150000];
        new Random(1).nextBytes(data);
        Files.write(one.toPath(), data);
        Files.writeString(two.toPath(), "second file");
        String example = com.belmemex.p2prs.example.ReplicationExample.class.getName();
        // each example announces once, on reaching its rendezvous; a Register-Peer lost then (the
        // other's pipe not resolved within TLSocket's first timeout, an IOException the Publisher
        // does not retry) is made up only by starting the examples again, as a user would
        for (int attempt = 1;; attempt++)
        {
            // Each attempt uses fresh ports: attempt 1 gives 14104 and 14105, attempt 2 gives
            // 14106 and 14107, clear of the super edge and the drivers at 14100 to 14103.
            int port = SUPER_PORT + 2 + 2 * attempt;
            // Try-with-resources closes both examples at the end of every attempt, including one
            // that fails and continues the loop.
            try (Peer x = Peer.edge("exampleX", port, SUPER_PORT, example, one.getPath());
                 Peer y = Peer.edge("exampleY", port + 1, SUPER_PORT, example, two.getPath()))
            {
                try
                {
                    x.await("Received: two.txt size: 11 from: exampleY", WAIT);
                    y.await("Received: one.bin size: 150000 from: exampleX", WAIT);
                }
                catch (AssertionError e)
                {
                    // At most two attempts are made; the second failure is rethrown.
                    if (attempt == 2)
                    {
                        throw e;
                    }
                    continue;
                }
                assertEquals("second file", Files.readString(new File(x.getDir(), "received/two.txt").toPath()));
                assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(new File(y.getDir(), "received/one.bin").toPath())));
                // Each example gets an empty input line and must then end with waitFor returning
                // 0.
                x.send("");
                assertEquals(0, x.waitFor(WAIT));
                y.send("");
                assertEquals(0, y.waitFor(WAIT));
                return;
            }
        }
    }

    @Test
    public void z_servicesAndTransportLayerAreDestructedOnQuit() throws Exception
    {
        // Quit goes to all three drivers before any wait, so they shut down concurrently; each
        // must then print BYE 0, meaning no services remain after destruct, and end with status 0.
        for (Peer peer : new Peer[] { a, b, c })
        {
            peer.send("quit");
        }
        for (Peer peer : new Peer[] { a, b, c })
        {
            peer.await("BYE 0", WAIT);
            assertEquals(0, peer.waitFor(WAIT));
        }
    }

    /**
     * Waits until the others have registered the peer (their handler saw it available). The
     * service announces itself once it reaches its rendezvous; when the Register-Peer answer to
     * that is lost (a first connect may not resolve the server's pipe in time), it announces again.
     */
    private static void awaitRegistered(Peer peer, String name, Peer... others) throws Exception
    {
        // Up to three rounds, each waiting 40 seconds per other peer; after a failed round the
        // peer announces again, and the third failure is rethrown.
        for (int attempt = 1;; attempt++)
        {
            try
            {
                for (Peer other : others)
                {
                    other.await("PEER " + name + " true", 40000);
                }
                return;
            }
            catch (AssertionError e)
            {
                if (attempt == 3)
                {
                    throw e;
                }
                peer.send("announce true");
            }
        }
    }

    private static void awaitPeers(Peer peer, String known) throws Exception
    {
        // Polls the peer's listing once a second until it equals known exactly, failing once WAIT
        // has passed. Taking the line count before each peers command makes the await match this
        // reply and not an older PEERS line.
        long end = System.currentTimeMillis() + WAIT;
        while (true)
        {
            int from = peer.size();
            peer.send("peers");
            if (peer.line(peer.await(from, "PEERS ", WAIT)).equals("PEERS " + known))
            {
                return;
            }
            assertTrue("peers of " + peer.getDir() + " never " + known, System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    private static int find(Peer peer, String text)
    {
        // Scans only what has been printed so far and never waits; returns the index of the first
        // line starting with text, or -1.
        for (int i = 0; i < peer.size(); i++)
        {
            if (peer.line(i).startsWith(text))
            {
                return i;
            }
        }
        return -1;
    }
}
