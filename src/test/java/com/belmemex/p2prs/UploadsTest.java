package com.belmemex.p2prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.testing.Peer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Upload events, progress, secure storage, download dynamics and queue maintenance between
 * peers: a super edge and edge peers running UploadsDriver (secure services), each in its own JVM
 * and directory on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadsTest
{
    private static final int SUPER_PORT = 15000;
    private static Peer superEdge;
    private static Peer a;
    private static Peer b;
    private static Peer c;
    private static String codeA;
    private static String codeB;

    @BeforeClass
    public static void startPeers() throws Exception
    {
        superEdge = Peer.superEdge("upsuper", SUPER_PORT);
        superEdge.await("To get list of supported commands type: man", 120000);
        a = edge("upa", 1, "secure");
        b = edge("upb", 2, "secure");
        // C joins in d_; its transport layer starts meanwhile
        c = edge("upc", 3, "secure later");
        codeA = expect(a, 0, "^Started (\\S+)", 120000).group(1);
        codeB = expect(b, 0, "^Started (\\S+)", 120000).group(1);
        c.await("^Created$", 120000);
        awaitPeers(a, 1);
        awaitPeers(b, 1);
    }

    @AfterClass
    public static void stopPeers()
    {
        for (Peer peer : new Peer[] { a, b, c, superEdge })
        {
            if (peer != null)
            {
                peer.close();
            }
        }
    }

    private static Peer edge(String name, int port, String args) throws Exception
    {
        return Peer.edge(name, SUPER_PORT + port, SUPER_PORT, UploadsDriver.class.getName(), args.split(" "));
    }

    /**
     * Asks until the peer sees n others available; every 30 s it announces itself again (a
     * presence sent while the others were still joining the domain reaches no one).
     */
    private static void awaitPeers(Peer peer, int n) throws Exception
    {
        awaitPeers(peer, n, peer);
    }

    /** As above, with the announcer announcing again (a presence or its ack can get lost). */
    private static void awaitPeers(Peer peer, int n, Peer announcer) throws Exception
    {
        for (int i = 1;; i++)
        {
            int from = peer.size();
            peer.send("peers");
            String line = peer.line(peer.await(from, "^Peers ", 10000));
            if (line.equals("Peers " + n))
            {
                return;
            }
            assertTrue(line, i < 120);
            if (i % 30 == 0)
            {
                announcer.send("announce");
            }
            Thread.sleep(1000);
        }
    }

    /** Types the command and returns the first matching line after it. */
    private static Matcher ask(Peer peer, String command, String regex, long timeout) throws Exception
    {
        int from = peer.size();
        peer.send(command);
        return expect(peer, from, regex, timeout);
    }

    private static Matcher expect(Peer peer, int from, String regex, long timeout) throws Exception
    {
        Matcher m = Pattern.compile(regex).matcher(peer.line(peer.await(from, regex, timeout)));
        assertTrue(m.find());
        return m;
    }

    /**
     * Waits for "Progress <what> x/x" with x at least the size, after a line with 0 < x < total
     * (data on the move).
     */
    private static void awaitProgress(Peer peer, int from, String what, long size) throws Exception
    {
        boolean moving = false;
        Pattern line = Pattern.compile("^Progress " + what + " (\\d+)/(\\d+)$");
        for (int i = from;; i++)
        {
            i = peer.await(i, line.pattern(), 60000);
            Matcher m = line.matcher(peer.line(i));
            assertTrue(m.find());
            long done = Long.parseLong(m.group(1));
            long total = Long.parseLong(m.group(2));
            moving |= 0 < done && done < total;
            if (done == total && total >= size)
            {
                assertTrue(what, moving);
                return;
            }
        }
    }

    @Test
    public void a_uploadEventsForEachDownloadedReplicaThenNothingLeftUntilUnregistered() throws Exception
    {
        ask(a, "events 5", "^Events true", 10000);
        int fromA = a.size();
        Matcher replicated = ask(a, "replicate ev 30000", "^Replicated ev (\\w+) (\\d+)", 30000);
        b.await("^Received ev " + replicated.group(1) + "$", 60000);
        int uploaded = a.await(fromA, "^Uploaded " + replicated.group(2) + "$", 30000);
        a.await(uploaded, "^Uploads done$", 30000);

        ask(a, "unevents", "^Unevents true", 10000);
        fromA = a.size();
        ask(a, "replicate ev2 1000", "^Replicated ev2 ", 30000);
        b.await("^Received ev2 ", 60000);
        Thread.sleep(2000);
        for (int i = fromA; i < a.size(); i++)
        {
            assertFalse(a.line(i), a.line(i).startsWith("Upload"));
        }
    }

    @Test
    public void b_progressRoutinesReachTheTotalWhileDataMoves() throws Exception
    {
        // the managers' own total routines were registered: the callers' ones replace them
        ask(a, "progress up TOTAL", "^Progress replaces UploadProgressRoutine$", 10000);
        ask(b, "progress down TOTAL", "^Progress replaces DownloadProgressRoutine$", 10000);
        ask(b, "progress down prog 1", "^Progress replaces null$", 10000);
        int fromA = a.size();
        int fromB = b.size();
        ask(a, "replicate prog 200000", "^Replicated prog ", 30000);
        awaitProgress(b, fromB, "down prog", 200000);
        awaitProgress(b, fromB, "down __TOTAL_TYPE__", 200000);
        awaitProgress(a, fromA, "up __TOTAL_TYPE__", 200000);
        ask(a, "unprogress up TOTAL", "^Unprogress true$", 10000);
        ask(b, "unprogress down TOTAL", "^Unprogress true$", 10000);
        ask(b, "unprogress down prog", "^Unprogress true$", 10000);
    }

    @Test
    public void c_secureModeStoresEncipheredGzippedDataAndReadsItBack() throws Exception
    {
        String crc = ask(a, "replicate sec 40000 zip", "^Replicated sec (\\w+)", 30000).group(1);
        b.await("^Received sec " + crc + "$", 60000);
        Matcher raw = ask(a, "raw sec", "^Raw sec (\\d+) (\\w+) (\\w+)$", 10000);
        assertTrue(raw.group(), Integer.parseInt(raw.group(1)) < 40000);
        assertNotEquals(crc, raw.group(2));
        assertNotEquals("1f8b", raw.group(3));
        // the receiver keeps the file as the maker stored it
        assertEquals(raw.group(), ask(b, "raw sec", "^Raw sec .*$", 10000).group());
    }

    @Test
    public void d_downloadDynamicsAskWhoHasAHeavyReplicaAndTellTheAskerOnceItArrives() throws Exception
    {
        ask(a, "dynamics 1000", "^Dynamics true$", 10000);
        ask(b, "dynamics 1000", "^Dynamics true$", 10000);
        ask(c, "dynamics 1000", "^Dynamics true$", 10000);
        // C comes up known to B but not yet to A, so A's replica is not addressed to C
        ask(a, "autolist false", "^Autolist", 10000);
        String codeC = ask(c, "start", "^Started (\\S+)", 30000).group(1);
        awaitPeers(b, 2);
        awaitPeers(c, 1);
        int fromB = b.size();
        int fromC = c.size();
        String ruid = ask(a, "replicate z 5000", "^Replicated z \\w+ (\\d+)", 30000).group(1);
        String fields = ";RUID;" + ruid + ";OWNER;";
        String maker = ";MAKER;" + codeA + "$";
        // B must download a heavy replica: Does-I-Have to the others, the holder's answer reaches
        // B's processResponse and parses (answers carry no RSLTM)
        b.await(fromB, "Query's made: CMD;DOUHAVE;QRCTM;\\d+;RSLTM;\\d+" + fields + codeB + maker, 60000);
        b.await(fromB, "Parse QueryResponse: CMD;DOUHAVE;QRCTM;\\d+" + fields + codeA + maker, 60000);
        // C, lacking it, took the query (and recorded B)
        c.await(fromC, "Parse QueryResponse: CMD;DOUHAVE;QRCTM;\\d+;RSLTM;\\d+" + fields + codeB + maker, 60000);
        b.await(fromB, "^Received z ", 60000);

        // A lists C now and sends it what is queued for every peer; once C has it, C tells B
        ask(a, "autolist true", "^Autolist", 10000);
        ask(c, "announce", "^Announced$", 10000);
        awaitPeers(a, 2, c);
        c.await(fromC, "^Received z ", 90000);
        // C's own query and its I-Have to the peers carry the time C began looking; the I-Have
        // to the recorded asker carries the time C recorded it
        String own = expect(c, fromC, "Query's made: CMD;DOUHAVE;QRCTM;\\d+;RSLTM;(\\d+)" + fields + codeC, 10000).group(1);
        Pattern iHave = Pattern.compile("Parse QueryResponse: CMD;IHAVELR;QRCTM;\\d+;RSLTM;(\\d+)" + fields + codeC + maker);
        for (int i = b.await(fromB, iHave.pattern(), 30000);; i = b.await(i + 1, iHave.pattern(), 30000))
        {
            Matcher m = iHave.matcher(b.line(i));
            if (m.find() && !m.group(1).equals(own))
            {
                break;
            }
        }
        // B has it and answers C
        c.await(fromC, "Parse QueryResponse: CMD;DOUHAVE;QRCTM;\\d+" + fields + codeB + maker, 30000);
    }

    @Test
    public void e_queueMaintenanceRemovesDeliveredReplicasWithDeleteReplicatedOn() throws Exception
    {
        // "ev" reached B in a_ (and C, listed in d_, gets it too): with deleteReplicated off it stays
        ask(a, "stored ev", "^Stored ev file=true row=true$", 10000);
        ask(a, "maintain", "^Maintain on$", 10000);
        // the next queue pass (a new replica wakes it) runs the maintenance
        ask(a, "replicate gc 1000", "^Replicated gc ", 30000);
        b.await("^Received gc ", 60000);
        c.await("^Received gc ", 60000);
        long end = System.currentTimeMillis() + 60000;
        while (!ask(a, "stored ev", "^Stored ev .*$", 10000).group().equals("Stored ev file=false row=false"))
        {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }
}
