/*
 * Launches a super edge process once for the class and drives it and edge processes through their
 * console text, awaiting expected output lines with timeouts. Method names fix the run order, so
 * the console test that sends exit runs after both edge tests. The last test runs the console
 * inside this JVM on a piped stdin instead, to check that stop() returns while a read is pending.
 */
package com.belmemex.p2ptl.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.testing.MessagingDriver;
import com.belmemex.p2ptl.testing.Peer;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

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
    /**
     * The super edge's port; the edges use the next two ports.
     */
    private static final int SUPER_PORT = 12011;
    private static Peer superEdge;

    @BeforeClass
    public static void startSuperEdge() throws Exception
    {
        superEdge = Peer.superEdge("super", SUPER_PORT);
        // Waits up to two minutes for the console banner before any test runs.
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
        // try-with-resources closes the edge process even when an assertion fails.
        try (Peer edge = Peer.edge("edge", SUPER_PORT + 1, SUPER_PORT, "com.belmemex.p2ptl.TransportLayer"))
        {
            edge.await("Type something to exit", 120000);
            // The super edge lists the edge among the peers connected to its rendezvous.
            int from = superEdge.size();
            long end = System.currentTimeMillis() + 60000;
            // Sends peers every 3 s until an edge peer URN shows up, and rethrows the last
            // AssertionError once 60 s have passed.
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
            // An empty line is Enter for the edge, which then destructs and exits.
            edge.send("");
            edge.await("Transport Layer's been destructed", 60000);
            assertEquals(0, edge.waitFor(60000));
        }
    }

    /** pipes lists the pipes the super edge holds beside other named advertisements of an edge. */
    @Test
    public void a_pipesSkipsOtherAdvertisements() throws Exception
    {
        try (Peer edge = Peer.edge("pipes", SUPER_PORT + 2, SUPER_PORT, MessagingDriver.class.getName(), "primary"))
        {
            edge.await("^PEER ", 120000);
            edge.send("rdv 30");
            // Waits for the rendezvous connection before anything is published.
            edge.await("^rdv true", 120000);
            // A module advertisement is published first, then a pipe server named ZPipe; pipes
            // must still list ZPipe.
            edge.send("mpublish AModule");
            edge.send("sserver ZPipe JxtaUnicast");
            edge.await("^sserver ADV", 30000);
            long end = System.currentTimeMillis() + 60000;
            while (true)
            {
                // Here from is taken anew each round, so each await looks only at output after the
                // latest send.
                int from = superEdge.size();
                superEdge.send("pipes");
                try
                {
                    superEdge.await(from, "ZPipe", 3000);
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
        }
    }

    @Test
    public void b_superEdgeConsoleAnswersEveryCommand() throws Exception
    {
        superEdge.send("man");
        superEdge.await("PEERS: to get list of available peers", 10000);
        superEdge.send("domains");
        // from marks where the domains answer appeared; the switch error must come after it.
        int from = superEdge.await("Primary Domain", 10000);
        superEdge.send("switch Nowhere");
        superEdge.await(from, "There is no such domain to switch on.", 10000);
        superEdge.send("version");
        superEdge.await("JXTA 2.5", 10000);
        superEdge.send("load");
        superEdge.await("Domains: 1", 10000);
        superEdge.send("peers ?");
        // Searched from after the domains answer, so the help text from the earlier man does not
        // match.
        from = superEdge.await(from, "PEERS: to get list", 10000);
        superEdge.send("bogus");
        superEdge.await("!Supported: bogus", 10000);
        superEdge.send("exit");
        // exit must end the super edge process with status 0.
        assertEquals(0, superEdge.waitFor(60000));
    }

    /** The console's stop() returns while a line is awaited; the console ends with its input. */
    @Test
    public void c_consoleStopsWhileWaitingForALine() throws Exception
    {
        InputStream stdin = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        try
        {
            // System.in is replaced before the console starts reading, so it reads from the pipe.
            System.setIn(new PipedInputStream(typed));
            CmdProcessor console = new CmdProcessor();
            Thread reading = new Thread(() -> console.start(new SuperEdge(console)));
            reading.start();
            // Waits up to 100 x 50 ms for isReady, then 500 ms more so that a read is likely
            // pending.
            for (int i = 0; i < 100 && !console.isReady; i++)
            {
                Thread.sleep(50);
            }
            Thread.sleep(500);
            // stop() runs on its own thread, so a hang shows as a live thread after 5 s instead of
            // blocking the test.
            Thread stopping = new Thread(console::stop);
            stopping.start();
            stopping.join(5000);
            // Recorded before the pipe is closed, because closing ends the pending read and could
            // unblock stop() as well.
            boolean stopped = !stopping.isAlive();
            // Closing the writing end gives the reading thread end of input.
            typed.close();
            reading.join(5000);
            assertTrue("stop() waits for a line", stopped);
            assertFalse(reading.isAlive());
        }
        finally
        {
            // Restores the JVM's stdin whatever happened.
            System.setIn(stdin);
        }
    }
}
