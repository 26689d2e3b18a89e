/*
 * Runs one edge peer as a separate process with a replication service in the Primary Domain and
 * turns stdin lines into service calls, printing one result line per step so that a test can
 * follow it by text. main configures logging, creates the transport layer and the service,
 * registers handlers that print PEER and GOT lines, starts the service and then loops over
 * commands until quit or end of input. command dispatches on the first word of each line. data
 * rebuilds the same bytes from type and size, so the CRCs in SENT and GOT lines can be compared.
 */
package com.belmemex.p2prs;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Test driver: an edge peer (edge.xml in its working directory) with a replication service in the
 * Primary Domain, driven by commands on stdin:
 * <pre>
 * bytes|stream|file TYPE SIZE PRIO ZIPE   replicate(byte[] | InputStream | File)
 * send PEER TYPE SIZE                      send(PeerInfo)
 * sendto PEER,PEER|none TYPE SIZE          send(Collection)
 * announce true|false, peers, me, delete PEER, add (the peer deleted last), dump, quit
 * </pre>
 * It prints SENT TYPE CRC for what it replicates, GOT TYPE SIZE MAKER CRC for each replica its
 * handler gets (CRC of getReplicaAsStream), and PEER NAME AVAILABLE from its IPeerInfoHandler.
 */
public final class RsPeer
{
    public static void main(String[] args) throws Exception
    {
        // the replication service's trace goes to rs.log in the peer's directory, unless set otherwise
        if (System.getProperty("java.util.logging.config.file") == null)
        {
            // The root level WARNING keeps other loggers quiet while the P2PRS logger traces at
            // FINE into the file.
            java.util.logging.LogManager.getLogManager().readConfiguration(new ByteArrayInputStream((
                "handlers=java.util.logging.FileHandler\njava.util.logging.FileHandler.pattern=rs.log\n"
                + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n"
                + "java.util.logging.SimpleFormatter.format=%1$tT.%1$tL %4$s %3$s %5$s%6$s%n\n"
                + "java.util.logging.FileHandler.level=ALL\n.level=WARNING\nP2PRS.level=FINE\n").getBytes()));
        }
        TransportLayer tl = TransportLayer.getInstance();
        tl.setHome(null);
        // Both system properties must be set, or toCharArray on a null value throws before the
        // peer starts.
        LoginInfo li = new LoginInfo(System.getProperty("net.jxta.tls.principal").toCharArray(),
            System.getProperty("net.jxta.tls.password").toCharArray());
        // The edge configuration file in the working directory is applied with the same login
        // before the transport layer is created.
        new TLConfigurator(li, new File(TLConfigurator.EDGE_XML)).configure();
        tl.create(li, false);
        IDomain domain = tl.getPrimaryDomain();

        IReplicationService rs = ReplicationServiceFactory.newReplicationService("test", domain, false);
        rs.create();
        try
        {
            // A second service with the same name and domain is expected to throw
            // IllegalStateException; if it does not, no SECOND REFUSED line appears and the test
            // waiting for it fails.
            ReplicationServiceFactory.newReplicationService("test", domain, false);
        }
        catch (IllegalStateException e)
        {
            System.out.println("SECOND REFUSED");
        }
        System.out.println("SERVICES " + ReplicationServiceFactory.getServices().size());
        rs.getPeerManager().setAutoList(true);
        // Every availability change the peer manager reports is printed as PEER ID AVAILABLE, the
        // line that awaitRegistered and test b wait for.
        rs.getPeerManager().register(pi -> System.out.println("PEER " + pi.getId() + " " + pi.isAvailable()));
        rs.getReplicaManager().register(new IReplicaHandler()
        {
            public String getSupportedType()
            {
                return "%";
            }

            public boolean handle(ReplicaEvent event) throws Exception
            {
                ReplicaInfo ri = event.getEvent();
                CRC32 crc = new CRC32();
                // The whole stored replica is read into memory for its CRC32, so the GOT line
                // shows that the content matched and not just the size; returning true reports the
                // event as handled.
                try (InputStream in = event.getService().getStorageManager().getReplicaAsStream(ri))
                {
                    crc.update(in.readAllBytes());
                }
                System.out.println("GOT " + ri.getType() + " " + ri.getSize() + " " + ri.getPeerInfo().getId()
                    + " " + crc.getValue());
                return true;
            }
        });
        rs.start();
        // READY comes only after start, so a test waiting for it knows both handlers are
        // registered.
        System.out.println("READY " + rs.getPeerManager().getMyInfo().getId());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Lines are handled one at a time until quit or end of stdin; a failing command prints
        // FAILED with the exception and the loop goes on.
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); )
        {
            String[] w = line.trim().split(" ");
            try
            {
                command(rs, w);
            }
            catch (Exception e)
            {
                System.out.println("FAILED " + line + " " + e);
            }
        }
        // The service is destructed before the transport layer it runs on; BYE reports how many
        // services remain, which test z expects to be 0.
        rs.destruct();
        tl.destruct();
        System.out.println("BYE " + ReplicationServiceFactory.getServices().size());
        System.exit(0);
    }

    /**
     * w holds the space-separated words of one command; only the replicate and send commands set
     * ri, and only a non-null ri leads to the SENT line at the end.
     */
    private static void command(IReplicationService rs, String[] w) throws Exception
    {
        ReplicaInfo ri = null;
        switch (w[0])
        {
            case "bytes":
                ri = rs.replicate(data(w[1], w[2]), w[1], Byte.parseByte(w[3]), Boolean.parseBoolean(w[4]));
                break;
            case "stream":
                ri = rs.replicate(new ByteArrayInputStream(data(w[1], w[2])), w[1], Byte.parseByte(w[3]),
                    Boolean.parseBoolean(w[4]));
                break;
            case "file":
                // The file is written to the working directory under the name given as type, and
                // replicate(File) takes no type, so the type in the SENT line is the one the
                // returned ReplicaInfo reports.
                File f = new File(w[1]);
                Files.write(f.toPath(), data(w[1], w[2]));
                ri = rs.replicate(f, Byte.parseByte(w[3]), Boolean.parseBoolean(w[4]));
                break;
            case "send":
                // send and sendto always use priority 0 and false for the last flag.
                ri = rs.send(peer(rs, w[1]), new ByteArrayInputStream(data(w[2], w[3])), w[2], (byte) 0, false);
                break;
            case "sendto":
                List<PeerInfo> peers = new ArrayList<>();
                for (String name : w[1].split(","))
                {
                    if (!name.equals("none"))
                    {
                        peers.add(peer(rs, name));
                    }
                }
                ri = rs.send(peers, new ByteArrayInputStream(data(w[2], w[3])), w[2], (byte) 0, false);
                // A null result, expected for an empty recipient list, skips the SENT line below,
                // so SENT null is printed instead.
                if (ri == null)
                {
                    System.out.println("SENT null");
                }
                break;
            case "announce":
                rs.announce(Boolean.parseBoolean(w[1]));
                break;
            case "peers":
                // A TreeMap orders entries by peer id, so the printed map is stable, e.g. PEERS
                // {peerB=true, peerC=true}.
                TreeMap<String, Boolean> known = new TreeMap<>();
                for (Enumeration e = rs.getPeerManager().getKnownPeers().elements(); e.hasMoreElements(); )
                {
                    PeerInfo pi = (PeerInfo) e.nextElement();
                    known.put(pi.getId(), pi.isAvailable());
                }
                System.out.println("PEERS " + known);
                break;
            case "me":
                System.out.println("ME " + rs.getPeerManager().getMyInfo().getId() + " "
                    + rs.getPeerManager().getMyInfo().isAvailable());
                break;
            case "delete":
                // The PeerInfo is kept so that add can restore exactly that object later.
                deleted = peer(rs, w[1]);
                System.out.println("DELETED " + rs.getPeerManager().deletePeer(deleted));
                break;
            case "add":
                rs.getPeerManager().addPeer(deleted);
                System.out.println("ADDED " + deleted.getId());
                break;
            case "dump":
                System.out.println(rs.dump());
                System.out.println("DUMPED");
                break;
            default:
                System.out.println("UNKNOWN " + w[0]);
        }
        if (ri != null)
        {
            // send and sendto put the peer name or list at w[1], which shifts size to w[3]: send
            // peerB s1 1000 takes 1000, while bytes t1 3000 0 false takes 3000.
            String size = w[0].startsWith("send") ? w[3] : w[2];
            // The CRC is rebuilt from the reported type, so it matches the bytes sent only when
            // that type equals the type word the data were made from.
            System.out.println("SENT " + ri.getType() + " " + crc(data(ri.getType(), size)));
        }
    }

    /** The peer deleted last, for add. */
    private static PeerInfo deleted;

    /** SIZE pseudo-random bytes, the same for the same type and size. */
    private static byte[] data(String type, String size)
    {
        byte[] data = new byte[Integer.parseInt(size)];
        // Seeding with type.hashCode() makes the bytes depend only on type and size, so a rebuild
        // gives identical content; a non-numeric or negative size throws.
        new Random(type.hashCode()).nextBytes(data);
        return data;
    }

    static long crc(byte[] data)
    {
        // The CRC32 of the whole array is a value from 0 to 2^32-1, carried in a long.
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static PeerInfo peer(IReplicationService rs, String name)
    {
        // Linear search of the known peers by id; an unknown name throws IllegalArgumentException,
        // which main turns into a FAILED line.
        for (Enumeration e = rs.getPeerManager().getKnownPeers().elements(); e.hasMoreElements(); )
        {
            PeerInfo pi = (PeerInfo) e.nextElement();
            if (pi.getId().equals(name))
            {
                return pi;
            }
        }
        throw new IllegalArgumentException("unknown peer " + name);
    }
}
