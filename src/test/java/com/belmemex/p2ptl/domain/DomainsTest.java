package com.belmemex.p2ptl.domain;

import static org.junit.Assert.assertEquals;

import com.belmemex.p2ptl.security.DomainInfo;
import com.belmemex.p2ptl.testing.Peer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.jxta.protocol.PeerGroupAdvertisement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Domains between peers on loopback: a super edge and two edges (DomainPeer) that join the Primary
 * Domain, make and join a password domain, and turn the domains off and on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DomainsTest
{
    private static final int SUPER_PORT = 12100;
    private static Peer superEdge;
    private static Peer first;
    private static Peer second;
    private static String firstId;
    private static String secondId;

    @BeforeClass
    public static void startPeers() throws Exception
    {
        superEdge = Peer.superEdge("super", SUPER_PORT);
        superEdge.await("To get list of supported commands type: man", 120000);
        first = Peer.edge("first", SUPER_PORT + 1, SUPER_PORT, DomainPeer.class.getName());
        second = Peer.edge("second", SUPER_PORT + 2, SUPER_PORT, DomainPeer.class.getName());
        firstId = first.line(first.await("PEERID ", 120000)).substring(7);
        secondId = second.line(second.await("PEERID ", 120000)).substring(7);
    }

    @AfterClass
    public static void stopPeers()
    {
        for (Peer peer : new Peer[] { first, second, superEdge })
        {
            if (peer != null)
            {
                peer.close();
            }
        }
    }

    @Test
    public void a_primaryDomainJoinedByEachEdgeAndTurnedOffAndOn() throws Exception
    {
        // Each edge's rendezvous listener hears it connect inside the Primary Domain, where the
        // super edge lists both.
        first.await("RDVEVENT Primary Domain 0", 90000);
        second.await("RDVEVENT Primary Domain 0", 90000);
        ask(superEdge, "peers", firstId);
        ask(superEdge, "peers", secondId);

        // The state listener and the DomainState follow enable.
        first.send("enable false");
        int from = first.await("STATE Primary Domain 0", 10000);
        first.await(from, "ENABLE true false", 10000);
        first.send("enable true");
        from = first.await(from, "STATE Primary Domain 1", 10000);
        first.await(from, "ENABLE true true", 10000);
    }

    @Test
    public void b_passwordDomainMadeJoinedRecoveredAndRefused() throws Exception
    {
        first.send("derive Teamwork teamprincipal teampassword");
        String joined = first.line(first.await("JOINED Teamwork ", 60000));
        // The super edge finds it, joins it and is its rendezvous.
        ask(superEdge, "domains", "^(# )?Teamwork$");

        // The same credentials on the second edge give the same group.
        second.send("derive Teamwork teamprincipal teampassword");
        second.await(joined, 60000);
        second.await("DISCOVERED Teamwork", 30000);
        second.send("rdv Teamwork 9");
        second.await("RDV Teamwork true", 60000);
        // The creator probed before the super edge was there; enable(true) connects it.
        first.send("enable true");
        first.send("rdv Teamwork 6");
        first.await("RDV Teamwork true", 60000);
        superEdge.send("switch Teamwork");
        superEdge.await("domain context's changed from: Primary Domain to: Teamwork.", 10000);
        ask(superEdge, "peers", firstId);
        ask(superEdge, "peers", secondId);

        // The advertisement alone gives the credentials back on another JVM.
        first.send("adv Teamwork");
        String adv = first.line(first.await("^ADV ", 10000)).substring(4);
        PeerGroupAdvertisement pga =
            OfflineDomain.deserialize(new String(Base64.getDecoder().decode(adv), StandardCharsets.UTF_8));
        DomainInfo info = Domain.getInfo(pga.getName(), pga.getDescription());
        assertEquals("Teamwork", info.getName());
        assertEquals("teamprincipal", new String(info.getPrincipal()));
        assertEquals("teampassword", new String(info.getPassword()));

        // Leaving it, then joining from an advertisement with another password is refused, and from
        // the creator's advertisement (OfflineDomain) it works.
        second.send("flush Teamwork");
        int from = second.await("FLUSHED null false", 30000);
        pga.setDescription(Domain.describe(new DomainInfo("Teamwork", "teamprincipal".toCharArray(),
            "wrongpassword".toCharArray(), null)));
        second.send("offline " + Base64.getEncoder().encodeToString(pga.toString().getBytes(StandardCharsets.UTF_8)));
        from = second.await(from, "ERROR offline .*Incorrect Password", 30000);
        second.send("offline " + adv);
        second.await(from, joined, 30000);

        first.send("resign Teamwork");
        first.await("RESIGN true false", 30000);
        first.send("destruct Teamwork");
        first.await("DESTRUCTED Teamwork false", 30000);
    }

    @Test
    public void c_primaryDomainTurnedOffAfterTransportLayerIsCreatedAgain() throws Exception
    {
        first.send("restart");
        int from = first.await("RESTARTED", 60000);
        first.send("enable false");
        first.await(from, "STATE Primary Domain 0", 10000);
    }

    /** Types the command every few seconds until an answer line matches. */
    private static void ask(Peer peer, String command, String regex) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            int from = peer.size();
            peer.send(command);
            try
            {
                peer.await(from, regex, 3000);
                return;
            }
            catch (AssertionError e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
            }
        }
    }
}
