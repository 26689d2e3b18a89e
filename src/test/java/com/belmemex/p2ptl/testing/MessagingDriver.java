/*
 * Runs as an edge peer in a process of its own for the messaging tests: it creates the transport
 * layer with credentials from system properties, picks a domain from the first argument, prints a
 * PEER line, and then runs each stdin line as a command on a new thread. Commands hand objects to
 * later commands through the objects map, so the caller must keep their order, such as pclient
 * before psend or query before ask. Every result is one stdout line written through out, starting
 * with the command word, and failures come out as ERR lines.
 */
package com.belmemex.p2ptl.testing;

import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.discovery.Discovery;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.DerivedDomain;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.pipe.PipeClient;
import com.belmemex.p2ptl.pipe.PipeServer;
import com.belmemex.p2ptl.presence.IPresenceHandler;
import com.belmemex.p2ptl.presence.PresenceClient;
import com.belmemex.p2ptl.presence.PresenceServer;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.p2ptl.security.DomainInfo;
import com.belmemex.p2ptl.security.LoginInfo;
import com.belmemex.p2ptl.socket.TLServerSocket;
import com.belmemex.p2ptl.socket.TLSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.ModuleClassAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;

/**
 * An edge peer for the messaging tests: starts like TransportLayer.main (home ./.tl, edge.xml),
 * works in the domain named by the first argument (net or primary), then runs one command a stdin
 * line, each in its own thread, and prints what the library hands back. Every result line starts
 * with the command's first word.
 */
public final class MessagingDriver
{
    /**
     * Set once in main before the first command thread starts; the presence handler and the
     * discovery listener compare an event's domain with it by reference.
     */
    private static IDomain domain;
    /**
     * Holds what one command makes for the next: "ps" or "pc" plus a pipe name for pipes, and
     * single slots (presence, handler, pclient, sserver, socket, query) that the latest command of
     * that kind overwrites.
     */
    private static final Map<String, Object> objects = new HashMap<>();
    /**
     * Text the pipe client's builder copies into each message; psend holds its lock from setting
     * the text until send returns.
     */
    private static final StringBuffer text = new StringBuffer();

    public static void main(String[] args) throws Exception
    {
        TransportLayer tl = TransportLayer.getInstance();
        tl.setHome(null);
        // The principal and password come from the net.jxta.tls.principal and
        // net.jxta.tls.password system properties; if either is missing, toCharArray throws a
        // NullPointerException before the peer starts.
        LoginInfo li = new LoginInfo(System.getProperty("net.jxta.tls.principal").toCharArray(),
            System.getProperty("net.jxta.tls.password").toCharArray());
        // The configurator runs before create, so the peer starts with the edge settings and these
        // credentials.
        new TLConfigurator(li, new File(TLConfigurator.EDGE_XML)).configure();
        tl.create(li, false);
        // Any first argument other than "net" selects the Primary Domain, "derived" included, and
        // the password domain below is then joined inside it.
        domain = "net".equals(args[0]) ? tl.getNetPeerDomain() : tl.getPrimaryDomain();
        if (args[0].equals("derived"))
        {
            // a password domain in the Primary Domain, created by the first peer, joined by the next
            DerivedDomain derived = new DerivedDomain();
            // args[1] is the domain name, and principal and password are fixed, so every driver
            // given the same name gets the same seed. join runs on the main thread before the PEER
            // line, so that line means the domain is ready.
            derived.join(new DomainInfo(args[1], "msgprincipal".toCharArray(), "msgpassword".toCharArray(), null));
            domain = derived;
        }
        // The tests wait for this line first and take the peer ID from its second word.
        out("PEER " + domain.getPeerGroup().getPeerID() + " " + domain.getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until stdin closes. Each line gets a thread named after its first word, so a
        // command that blocks, such as sserver looping on accept, does not hold up later lines,
        // and the output of concurrent commands can come in any order.
        for (String line; (line = in.readLine()) != null;)
        {
            // An empty line gives a single empty word, which falls through to default and prints "
            // UNKNOWN".
            String[] w = line.trim().split(" ");
            new Thread(() -> {
                try
                {
                    run(w);
                }
                catch (Throwable e)
                {
                    // Any failure, including an ArrayIndexOutOfBoundsException from a missing
                    // argument, becomes one line "<word> ERR <class>: <message>", which the tests
                    // match on.
                    out(w[0] + " ERR " + e.getClass().getName() + ": " + e.getMessage());
                }
            }, w[0]).start();
        }
    }

    private static void out(String line)
    {
        // Locking System.out keeps each line whole when several command threads print at once, and
        // the flush passes it to the test process straight away.
        synchronized (System.out)
        {
            System.out.println(line);
            System.out.flush();
        }
    }

    /**
     * Commands run on separate threads and HashMap has no locking of its own, so every read and
     * write goes through the map's monitor.
     */
    private static Object get(String key)
    {
        synchronized (objects)
        {
            return objects.get(key);
        }
    }

    private static void put(String key, Object value)
    {
        synchronized (objects)
        {
            objects.put(key, value);
        }
    }

    private static void run(String[] w) throws Exception
    {
        String c = w[0];
        switch (c)
        {
            case "rdv":
                out("rdv " + TransportLayer.isConnectedToRendezVous(Integer.parseInt(w[1]), domain));
                break;
            // pipes: one parser prints every message; the builder sends the text of psend
            case "pserver":
                // The "ps" key lets a server and a client of the same name live side by side, and
                // pdestruct finds both; the parser prints the text element of each incoming
                // message.
                put("ps" + w[1], new PipeServer(domain, w[1],
                    msg -> out("pipe " + w[1] + " " + msg.getMessageElement("text"))));
                out("pserver OK");
                break;
            case "pclient":
                put("pc" + w[1], new PipeClient(domain, w[1],
                    msg -> msg.addMessageElement(new StringMessageElement("text", text.toString(), null))));
                out("pclient OK");
                break;
            case "psend":
                // The lock spans both setting and sending, so another psend thread cannot replace
                // the text in between.
                synchronized (text)
                {
                    text.setLength(0);
                    text.append(w[2]);
                    ((PipeClient) get("pc" + w[1])).send();
                }
                out("psend OK");
                break;
            case "pdestruct":
                ((PipeServer) get("ps" + w[1])).destruct();
                // A peer that only serves the name has no client, hence the check; with no server
                // under the name the cast yields null and the call throws, printed as pdestruct
                // ERR.
                if (get("pc" + w[1]) != null)
                {
                    ((PipeClient) get("pc" + w[1])).destruct();
                }
                out("pdestruct OK");
                break;
            // presence: a server with a registered handler and a client under one name
            case "presence":
            {
                PresenceServer server = new PresenceServer(domain, w[1], false);
                // Prints _PI and _TM as text, the number of entries in the event data, and whether
                // the event came in this driver's domain; the tests expect 2 entries and true.
                IPresenceHandler handler = e -> out("presence " + new String((byte[]) e.getData().get("_PI"))
                    + " " + new String((byte[]) e.getData().get("_TM")) + " " + e.getData().size() + " "
                    + (e.getDomain() == domain));
                // The same handler is registered twice on one line; the tests expect "true false",
                // the second call refused.
                out("presence " + server.register(handler) + " " + server.register(handler));
                // Single slots: a second presence command replaces the stored server, handler and
                // client.
                put("presence", server);
                put("handler", handler);
                put("pclient", new PresenceClient(domain, w[1]));
                out("presence OK");
                break;
            }
            case "announce":
            {
                PresenceClient client = (PresenceClient) get("pclient");
                // clear drops earlier appends, so each announce carries just these two entries.
                client.clear();
                // Offset 1 skips the leading "x": for "announce 42 1000" the bytes of "x42" give
                // _PI 42, which the handler prints.
                client.append("_PI", ("x" + w[1]).getBytes(), 1);
                client.append("_TM", w[2].getBytes(), 0);
                client.announce2();
                out("announce OK");
                break;
            }
            case "unregister":
                out("unregister " + ((PresenceServer) get("presence")).unregister((IPresenceHandler) get("handler")));
                break;
            // sockets: the server answers each line with "echo <line>", except "SILENT"
            case "sserver":
            {
                // w[2] names the socket type; the tests pass JxtaUnicast.
                TLServerSocket server = new TLServerSocket(domain, w[1], w[2]);
                put("sserver", server);
                // The advertisement text is Base64-encoded so it travels as one word: sconnectadv
                // decodes it back, and the test reads the pipe ID out of it.
                out("sserver ADV " + Base64.getEncoder().encodeToString(server.toString().getBytes(StandardCharsets.UTF_8)));
                // The loop ends only when accept throws, and main's catch then prints the
                // exception as an sserver ERR line.
                while (true)
                {
                    TLSocket s = server.accept();
                    out("sserver ACCEPTED");
                    // Each accepted socket gets its own thread, so the loop can wait for the next
                    // connection at once.
                    new Thread(() -> serve(s)).start();
                }
            }
            case "sserverclose":
            {
                TLServerSocket server = (TLServerSocket) get("sserver");
                server.close();
                out("sserverclose " + server.isClosed());
                break;
            }
            case "sconnect":
                // w[2] is the server peer's ID as a URI string, as printed on its PEER line; the
                // new socket replaces any earlier one in the socket slot.
                put("socket", new TLSocket(domain, w[1], (PeerID) IDFactory.fromURI(new URI(w[2]))));
                out("sconnect OK");
                break;
            case "sconnectadv":
            {
                String xml = new String(Base64.getDecoder().decode(w[1]), StandardCharsets.UTF_8);
                // Rebuilds the PipeAdvertisement from the XML that sserver printed, so the connect
                // skips looking the pipe up by name.
                PipeAdvertisement adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
                    (XMLElement) StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, new StringReader(xml)));
                put("socket", new TLSocket(domain, adv, (PeerID) IDFactory.fromURI(new URI(w[2]))));
                out("sconnectadv OK");
                break;
            }
            case "swrite":
            {
                TLSocket s = (TLSocket) get("socket");
                s.getOutputStream().write((w[1] + "\n").getBytes());
                s.getOutputStream().flush();
                // Prints the server's one-line reply, such as "swrite echo hi" after swrite hi.
                out("swrite " + new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                break;
            }
            case "stimeout":
            {
                TLSocket s = (TLSocket) get("socket");
                // The server sends nothing back for SILENT, so the read ends only at the timeout;
                // the line gives the timeout read back and the milliseconds waited, which the test
                // expects to be at least 1500 and under 10000.
                s.setSoTimeout(Integer.parseInt(w[1]));
                s.getOutputStream().write("SILENT\n".getBytes());
                s.getOutputStream().flush();
                long start = System.currentTimeMillis();
                try
                {
                    // Reached only if a byte or end of stream arrives within the timeout.
                    out("stimeout READ " + s.getInputStream().read());
                }
                catch (java.net.SocketTimeoutException e)
                {
                    out("stimeout " + s.getSoTimeout() + " " + (System.currentTimeMillis() - start));
                }
                break;
            }
            case "sclose":
            {
                TLSocket s = (TLSocket) get("socket");
                s.close();
                out("sclose " + s.isClosed());
                break;
            }
            // discovery
            case "dpeername":
            {
                PeerAdvertisement adv = DiscoveryUtils.discover(domain, w[1], Integer.parseInt(w[2]));
                out("dpeername " + (adv == null ? null : adv.getPeerID()));
                break;
            }
            case "dpeerid":
            {
                // "random" yields a new peer ID in this group that no cache can hold, so the test
                // expects null.
                PeerID id = w[1].equals("random") ? IDFactory.newPeerID(domain.getPeerGroup().getPeerGroupID())
                    : (PeerID) IDFactory.fromURI(new URI(w[1]));
                PeerAdvertisement adv = DiscoveryUtils.discover(domain, id);
                out("dpeerid " + (adv == null ? null : adv.getName()));
                break;
            }
            case "gpublish":
            {
                PeerGroupAdvertisement adv = (PeerGroupAdvertisement) AdvertisementFactory.newAdvertisement(
                    PeerGroupAdvertisement.getAdvertisementType());
                // A new group ID under this domain's group, with the domain's own module spec; the
                // advertisement is published both locally and remotely so the other peer's
                // discovery can find it.
                adv.setPeerGroupID(IDFactory.newPeerGroupID(domain.getPeerGroup().getPeerGroupID()));
                adv.setModuleSpecID(domain.getPeerGroup().getPeerGroupAdvertisement().getModuleSpecID());
                adv.setName(w[1]);
                domain.getPeerGroup().getDiscoveryService().publish(adv);
                domain.getPeerGroup().getDiscoveryService().remotePublish(adv);
                out("gpublish " + adv.getPeerGroupID());
                break;
            }
            case "mpublish":
            {
                // a named advertisement that is not a pipe's, as other JXTA programs publish
                ModuleClassAdvertisement adv = (ModuleClassAdvertisement) AdvertisementFactory.newAdvertisement(
                    ModuleClassAdvertisement.getAdvertisementType());
                // A fresh module class ID gives a named advertisement of a type other than a
                // pipe's.
                adv.setModuleClassID(IDFactory.newModuleClassID());
                adv.setName(w[1]);
                domain.getPeerGroup().getDiscoveryService().publish(adv);
                domain.getPeerGroup().getDiscoveryService().remotePublish(adv);
                out("mpublish OK");
                break;
            }
            case "dgroup":
            {
                PeerGroupAdvertisement adv = DiscoveryUtils.discover(
                    (PeerGroupID) IDFactory.fromURI(new URI(w[1])), domain, Integer.parseInt(w[2]));
                out("dgroup " + (adv == null ? null : adv.getName()));
                break;
            }
            case "dpipe":
            {
                PipeAdvertisement adv = DiscoveryUtils.discoverPipe(w[1], domain);
                out("dpipe " + (adv == null ? null : adv.getPipeID()));
                break;
            }
            case "dadv":
            {
                // w[1] and w[2] are the attribute and its value, such as Name and a pipe name; the
                // printed ID is the found advertisement's.
                Advertisement adv = DiscoveryUtils.discover(domain, DiscoveryService.ADV, w[1], w[2], Integer.parseInt(w[3]));
                out("dadv " + (adv == null ? null : adv.getID()));
                break;
            }
            case "listen":
            {
                // listen TAG ATTR VALUE [interrupt|destruct]
                Discovery d = new Discovery(domain, e -> out("resource " + w[1] + " " + e.getEvent().getAdvType()
                    + " " + (e.getDomain() == domain) + " " + e.getEvent().getID()));
                d.listen(null, Discovery.RESOURCE_TYPE, w[2], w[3], 10);
                // An optional fifth word stops the listener straight after it starts: "interrupt"
                // calls interrupt, any other word calls destruct.
                if (w.length > 4 && w[4].equals("interrupt"))
                {
                    d.interrupt();
                }
                else if (w.length > 4)
                {
                    d.destruct();
                }
                out("listen OK");
                break;
            }
            // queries: the handler answers "re:<query>" and prints what reaches it
            case "query":
                // The handler answers each query with "re:" plus its text; processResponse prints
                // the answer's bytes, which the event hands out through getQuery.
                put("query", new QueryResponse(w[1], domain, new IQueryHandler()
                {
                    public void processQuery(com.belmemex.p2ptl.query.QueryEvent event, java.io.OutputStream response)
                    {
                        try
                        {
                            String q = new String(event.getQuery().readAllBytes());
                            out("processQuery " + q);
                            response.write(("re:" + q).getBytes());
                        }
                        catch (java.io.IOException e)
                        {
                            out("processQuery ERR " + e);
                        }
                    }

                    public void processResponse(com.belmemex.p2ptl.query.QueryEvent event)
                    {
                        try
                        {
                            out("processResponse " + new String(event.getQuery().readAllBytes()));
                        }
                        catch (java.io.IOException e)
                        {
                            out("processResponse ERR " + e);
                        }
                    }
                }, false));
                out("query OK");
                break;
            case "ask":
            {
                QueryResponse q = (QueryResponse) get("query");
                // makeQuery and sendQuery work on the same QueryResponse, so concurrent asks lock
                // it until the query they made has been sent.
                synchronized (q)
                {
                    q.makeQuery(w[1].getBytes());
                    // A third word is the target peer ID; without it null is passed, and in the
                    // tests every other query peer then hears the query.
                    q.sendQuery(w.length > 2 ? w[2] : null);
                }
                out("ask OK");
                break;
            }
            case "qcallback":
                ((QueryResponse) get("query")).enableCallback(Boolean.parseBoolean(w[1]));
                out("qcallback OK");
                break;
            case "qdestruct":
                ((QueryResponse) get("query")).destruct();
                out("qdestruct OK");
                break;
            default:
                // Unmatched words print "<word> UNKNOWN" rather than failing.
                out(c + " UNKNOWN");
        }
    }

    private static void serve(TLSocket s)
    {
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            for (String line; (line = r.readLine()) != null;)
            {
                // SILENT gets no reply, so stimeout can wait out a read timeout.
                if (!line.equals("SILENT"))
                {
                    s.getOutputStream().write(("echo " + line + "\n").getBytes());
                    s.getOutputStream().flush();
                }
            }
            // Printed when the client closes its end and readLine returns null; on an error the
            // exception follows EOF on the same line.
            out("sserver EOF");
        }
        catch (Exception e)
        {
            out("sserver EOF " + e);
        }
    }
}
