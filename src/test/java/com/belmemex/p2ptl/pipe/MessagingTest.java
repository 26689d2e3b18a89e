package com.belmemex.p2ptl.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmemex.p2ptl.testing.MessagingDriver;
import com.belmemex.p2ptl.testing.Peer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pipes, presence, TL sockets, discovery and queries between two edge peers (MessagingDriver) and
 * a super edge as their rendezvous, each in its own JVM on loopback, in the Primary Domain; pipes,
 * queries and sockets again between two more edges in a password domain (test g).
 * The secure socket type is not covered: JXTA 2.5 needs a TLS set-up the code does not make.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest
{
    private static final int SUPER_PORT = 13100;
    private static final String DOMAIN = "primary";
    private static final long WAIT = 30000;
    /** Keeps the names of this run's pipes, sockets, group and password domain apart from any other. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static Peer superEdge;
    private static Peer a;
    private static Peer b;
    private static String idA;
    private static String idB;
    private static Peer c;
    private static Peer d;

    @BeforeClass
    public static void startPeers() throws Exception
    {
        superEdge = Peer.superEdge("msgsuper", SUPER_PORT);
        superEdge.await("To get list of supported commands type: man", 120000);
        a = Peer.edge("msgA", SUPER_PORT + 1, SUPER_PORT, MessagingDriver.class.getName(), DOMAIN);
        b = Peer.edge("msgB", SUPER_PORT + 2, SUPER_PORT, MessagingDriver.class.getName(), DOMAIN);
        // C creates the password domain, D joins it once C has
        c = Peer.edge("msgC", SUPER_PORT + 3, SUPER_PORT, MessagingDriver.class.getName(), "derived", "Messaging" + RUN);
        idA = a.line(a.await("^PEER ", 120000)).split(" ")[1];
        idB = b.line(b.await("^PEER ", 120000)).split(" ")[1];
        // made before the domain has its rendezvous: published again once it connects (test a)
        a.send("pserver early" + RUN);
        a.send("rdv 30");
        b.send("rdv 30");
        a.await("^rdv true", 120000);
        b.await("^rdv true", 120000);
        c.await("^PEER ", 120000);
        d = Peer.edge("msgD", SUPER_PORT + 4, SUPER_PORT, MessagingDriver.class.getName(), "derived", "Messaging" + RUN);
    }

    @AfterClass
    public static void stopPeers()
    {
        for (Peer peer : new Peer[] { a, b, c, d, superEdge })
        {
            if (peer != null)
            {
                peer.close();
            }
        }
    }

    /** Types the command and returns the first line from then on that matches the regex. */
    private static String cmd(Peer peer, String command, String regex) throws InterruptedException, java.io.IOException
    {
        return cmd(peer, command, regex, WAIT);
    }

    private static String cmd(Peer peer, String command, String regex, long millis)
        throws InterruptedException, java.io.IOException
    {
        int from = peer.size();
        peer.send(command);
        return peer.line(peer.await(from, regex, millis));
    }

    /**
     * Sends the command every 5 s until the receiver shows the line: a rendezvous passes a
     * propagate pipe's message only to the peers whose input pipe it has indexed (JXTA 2.5's pipe
     * SRDI, pushed when the pipe is made), so one sent right after that can be dropped; a resolver
     * answer sent over a new direct connection between two edges can be lost too.
     */
    private static void untilHeard(Peer sender, String command, Peer receiver, int from, String regex)
        throws InterruptedException, java.io.IOException
    {
        for (int i = 1;; i++)
        {
            sender.send(command);
            try
            {
                receiver.await(from, regex, 5000);
                return;
            }
            catch (AssertionError e)
            {
                if (i == 6)
                {
                    throw e;
                }
            }
        }
    }

    /**
     * Types the sconnect command again while it times out resolving the server's pipe: a pipe
     * made just before may not be indexed by the rendezvous yet, and TLSocket waits longer on the
     * next connect.
     */
    private static void connect(Peer peer, String command) throws InterruptedException, java.io.IOException
    {
        for (int i = 1;; i++)
        {
            String line = cmd(peer, command, "^sconnect (OK|ERR)");
            if (i == 3 || !line.contains("SocketTimeoutException"))
            {
                assertEquals("sconnect OK", line);
                return;
            }
        }
    }

    /** Fails if a line from index from on matches the regex within the time. */
    private static void absent(Peer peer, int from, String regex, long millis) throws InterruptedException
    {
        try
        {
            peer.await(from, regex, millis);
        }
        catch (AssertionError e)
        {
            return;
        }
        fail(regex + " was seen");
    }

    @Test
    public void a_pipeMessageReachesEveryServerUntilDestructed() throws Exception
    {
        String name = "chat" + RUN;
        cmd(a, "pserver " + name, "^pserver OK");
        cmd(b, "pserver " + name, "^pserver OK");
        cmd(a, "pclient " + name, "^pclient OK");
        int fromA = a.size();
        int fromB = b.size();
        untilHeard(a, "psend " + name + " hello", b, fromB, "^pipe " + name + " hello");
        a.await(fromA, "^pipe " + name + " hello", WAIT);

        cmd(b, "pdestruct " + name, "^pdestruct OK");
        fromB = b.size();
        cmd(a, "psend " + name + " bye", "^psend OK");
        a.await(fromA, "^pipe " + name + " bye", WAIT);
        absent(b, fromB, "^pipe ", 3000);

        // the server made off-line was republished on the rendezvous connect: B finds its pipe
        a.await("ADV's republished for: ", WAIT);
        cmd(b, "pclient early" + RUN, "^pclient OK");
        cmd(b, "psend early" + RUN + " late", "^psend OK");
        a.await(fromA, "^pipe early" + RUN + " late", WAIT);
    }

    @Test
    public void b_presenceReachesRegisteredHandlersOnly() throws Exception
    {
        // the replication service uses one name for its presence and its queries (test e)
        String name = "svc" + RUN;
        // a handler registers once: the second register of the same one is refused
        assertEquals("presence true false", cmd(a, "presence " + name, "^presence (true|false)"));
        assertEquals("presence true false", cmd(b, "presence " + name, "^presence (true|false)"));
        a.await("^presence OK", WAIT);
        b.await("^presence OK", WAIT);
        int fromB = b.size();
        // _PI is appended from offset 1 of "x42"; the event maps both names, in the handler's domain
        untilHeard(a, "announce 42 1000", b, fromB, "^presence 42 1000 2 true");
        a.await("^presence 42 1000 2 true", WAIT);

        assertEquals("unregister true", cmd(b, "unregister", "^unregister"));
        fromB = b.size();
        cmd(a, "announce 43 1001", "^presence 43 1001 2 true");
        absent(b, fromB, "^presence ", 3000);
    }

    @Test
    public void c_socketsCarryBytesBothWaysByNameAndByAdvertisement() throws Exception
    {
        String name = "sock" + RUN;
        String adv = cmd(a, "sserver " + name + " JxtaUnicast", "^sserver ADV ").split(" ")[2];

        int fromA = a.size();
        connect(b, "sconnect " + name + " " + idA);
        a.await(fromA, "^sserver ACCEPTED", WAIT);
        assertEquals("swrite echo hi", cmd(b, "swrite hi", "^swrite"));
        // the server answers nothing to SILENT: the read gives up after the socket timeout
        String[] timeout = cmd(b, "stimeout 1500", "^stimeout").split(" ");
        assertEquals("1500", timeout[1]);
        long waited = Long.parseLong(timeout[2]);
        assertTrue("waited " + waited, waited >= 1500 && waited < 10000);
        assertEquals("sclose true", cmd(b, "sclose", "^sclose"));
        a.await(fromA, "^sserver EOF", WAIT);
        assertTrue(cmd(b, "swrite late", "^swrite").startsWith("swrite ERR java.net.SocketException"));

        fromA = a.size();
        cmd(b, "sconnectadv " + adv + " " + idA, "^sconnectadv OK");
        a.await(fromA, "^sserver ACCEPTED", WAIT);
        assertEquals("swrite echo again", cmd(b, "swrite again", "^swrite"));
        cmd(b, "sclose", "^sclose true");
        a.await(fromA, "^sserver EOF", WAIT);
        assertEquals("sserverclose true", cmd(a, "sserverclose", "^sserverclose"));
    }

    @Test
    public void d_discoveryFindsWhatTheOtherPeerPublished() throws Exception
    {
        // the rendezvous learns a peer's advertisement from that peer's own queries, so both look
        int fromA = a.size();
        a.send("dpeername msgB 12");
        assertEquals("dpeername " + idA, cmd(b, "dpeername msgA 12", "^dpeername", 70000));
        assertEquals("dpeername " + idB, a.line(a.await(fromA, "^dpeername", 70000)));
        // by ID only the local cache is read: the peer just found is there, an unknown one is not
        assertEquals("dpeerid msgA", cmd(b, "dpeerid " + idA, "^dpeerid"));
        assertEquals("dpeerid null", cmd(b, "dpeerid random", "^dpeerid"));

        String gid = cmd(a, "gpublish group" + RUN, "^gpublish").split(" ")[1];
        assertEquals("dgroup group" + RUN, cmd(b, "dgroup " + gid + " 3", "^dgroup"));

        String name = "disc" + RUN;
        String pipe = cmd(a, "sserver " + name + " JxtaUnicast", "^sserver ADV ").split(" ")[2];
        pipe = new String(java.util.Base64.getDecoder().decode(pipe)).replaceAll("(?s).*<Id>\\s*(\\S+)\\s*</Id>.*", "$1");
        assertEquals("dpipe null", cmd(b, "dpipe " + name, "^dpipe"));
        assertEquals("dadv " + pipe, cmd(b, "dadv Name " + name + " 3", "^dadv"));
        assertEquals("dpipe " + pipe, cmd(b, "dpipe " + name, "^dpipe"));

        // one at a time: the driver runs each command on its own thread, and JXTA 2.5 walks its
        // listener table on a remove while another query may add to it; an answer may still come
        // in before the listener is removed, so only what comes after counts
        assertEquals("listen OK", cmd(b, "listen stopped Name " + name + " interrupt", "^listen "));
        assertEquals("listen OK", cmd(b, "listen destructed Name " + name + " destruct", "^listen "));
        int from = b.size();
        b.send("listen heard Name " + name);
        b.await(from, "^resource heard jxta:PipeAdvertisement true " + pipe, WAIT);
        absent(b, from, "^resource (stopped|destructed)", 3000);
    }

    @Test
    public void e_queriesReachTheOtherPeerAndAnswersComeBack() throws Exception
    {
        String name = "svc" + RUN;
        cmd(a, "query " + name, "^query OK");
        cmd(b, "query " + name, "^query OK");

        int fromA = a.size();
        int fromB = b.size();
        untilHeard(a, "ask everyone", b, fromB, "^processQuery everyone");
        a.await(fromA, "^processResponse re:everyone", WAIT);

        cmd(a, "ask you " + idB, "^ask OK");
        b.await(fromB, "^processQuery you", WAIT);
        a.await(fromA, "^processResponse re:you", WAIT);
        absent(a, fromA, "^processQuery", 0);

        // with callbacks off the answer is dropped; a destructed endpoint hears nothing
        cmd(a, "qcallback false", "^qcallback OK");
        fromA = a.size();
        cmd(a, "ask quiet " + idB, "^ask OK");
        b.await(fromB, "^processQuery quiet", WAIT);
        cmd(b, "qdestruct", "^qdestruct OK");
        fromB = b.size();
        cmd(a, "ask gone", "^ask OK");
        absent(b, fromB, "^processQuery", 3000);
        absent(a, fromA, "^processResponse", 0);
    }

    @Test
    public void f_namesNobodyServesFailWithTheCodesMessages() throws Exception
    {
        // both look for the name five times, 5 s apart, before they give up
        int fromA = a.size();
        a.send("pclient nobody" + RUN);
        assertEquals("sconnect ERR java.lang.RuntimeException: Could not discover a pipe",
            cmd(b, "sconnect nobody" + RUN + " " + idA, "^sconnect ERR", 2 * WAIT));
        assertEquals("pclient ERR java.lang.RuntimeException: Socket timeout",
            a.line(a.await(fromA, "^pclient ERR", 2 * WAIT)));
    }

    @Test
    public void g_passwordDomainCarriesPipesQueriesAndSockets() throws Exception
    {
        // the super edge becomes the domain's rendezvous once it has discovered the new group
        String idC = c.line(c.await("^PEER ", 120000)).split(" ")[1];
        String idD = d.line(d.await("^PEER ", 120000)).split(" ")[1];
        c.send("rdv 40");
        d.send("rdv 40");
        c.await("^rdv true", 150000);
        d.await("^rdv true", 150000);

        cmd(c, "pserver chat", "^pserver OK");
        cmd(d, "pserver chat", "^pserver OK");
        cmd(c, "pclient chat", "^pclient OK");
        int fromC = c.size();
        untilHeard(c, "psend chat hello", d, d.size(), "^pipe chat hello");
        c.await(fromC, "^pipe chat hello", WAIT);

        cmd(c, "query svc", "^query OK");
        cmd(d, "query svc", "^query OK");
        fromC = c.size();
        untilHeard(c, "ask everyone", d, d.size(), "^processQuery everyone");
        c.await(fromC, "^processResponse re:everyone", WAIT);
        // C answers, but the answer can be lost on the first direct connection from C to D
        untilHeard(d, "ask you " + idC, d, d.size(), "^processResponse re:you");
        c.await("^processQuery you", WAIT);

        cmd(d, "sserver sock" + RUN + " JxtaUnicast", "^sserver ADV ");
        cmd(c, "sconnect sock" + RUN + " " + idD, "^sconnect OK");
        assertEquals("swrite echo hi", cmd(c, "swrite hi", "^swrite"));
    }
}
