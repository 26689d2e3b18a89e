package com.belmemex.p2ptl.edge;

import static org.junit.Assert.assertEquals;

import com.belmemex.p2ptl.testing.Peer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two programs as the README starts them, on loopback: the super edge with its console and an
 * edge peer that connects to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramsTest
{
    private static final int SUPER_PORT = 12011;
    private static Peer superEdge;

    @BeforeClass
    public static void startSuperEdge() throws Exception
    {
        superEdge = Peer.superEdge("super", SUPER_PORT);
        superEdge.await("To get list of supported commands type: man", 120000);
    }

    @AfterClass
    public static void stopSuperEdge()
    {
        superEdge.close();
    }

    @Test
    public void a_edgePeerConnectsToSuperEdgeAndEndsOnEnter() throws Exception
    {
        try (Peer edge = Peer.edge("edge", SUPER_PORT + 1, SUPER_PORT, "com.belmemex.p2ptl.TransportLayer"))
        {
            edge.await("Type something to exit", 120000);
            // The super edge lists the edge among the peers connected to its rendezvous.
            int from = superEdge.size();
            long end = System.currentTimeMillis() + 60000;
            while (true)
            {
                superEdge.send("peers");
                try
                {
                    superEdge.await(from, "urn:jxta:uuid-", 3000);
                    break;
                }
                catch (AssertionError e)
                {
                    if (System.currentTimeMillis() > end)
                    {
                        throw e;
                    }
                }
            }
            edge.send("");
            edge.await("Transport Layer's been destructed", 60000);
            assertEquals(0, edge.waitFor(60000));
        }
    }

    @Test
    public void b_superEdgeConsoleAnswersEveryCommand() throws Exception
    {
        superEdge.send("man");
        superEdge.await("PEERS: to get list of available peers", 10000);
        superEdge.send("domains");
        int from = superEdge.await("Primary Domain", 10000);
        superEdge.send("switch Nowhere");
        superEdge.await(from, "There is no such domain to switch on.", 10000);
        superEdge.send("version");
        superEdge.await("JXTA 2.5", 10000);
        superEdge.send("load");
        superEdge.await("Domains: 1", 10000);
        superEdge.send("peers ?");
        from = superEdge.await(from, "PEERS: to get list", 10000);
        superEdge.send("bogus");
        superEdge.await("!Supported: bogus", 10000);
        superEdge.send("exit");
        assertEquals(0, superEdge.waitFor(60000));
    }
}
