/*
 * Runs one test peer from the command line. main reads login properties, configures and creates
 * the transport layer, creates the "uploads" service with flags taken from the arguments, and
 * registers a replica handler that prints each arriving replica's CRC. It then either starts the
 * service at once or waits for a "start" command. Each stdin line is split on spaces and
 * dispatched through command until "exit" or end of input. The static maps carry state between
 * commands: replicas links a type to its latest ReplicaInfo for "raw" and "stored", and registered
 * keeps each handler or routine so the matching un-command passes back the very same instance.
 */
package com.belmemex.p2prs;

import com.belmemex.p2prs.download.IDownloadDispatcher;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicaInfoHandler;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * A test peer: an edge (edge.xml in its directory, as TransportLayer.main starts one) with one
 * replication service "uploads" in the Primary Domain (args: "secure", "tls"; "later" starts the
 * service only on the command "start"), auto-listing its peers. Commands come on stdin, one a line;
 * what happens is printed on stdout.
 */
public final class UploadsDriver
{
    /**
     * Set once in main before the first command runs; every command and callback reads it.
     */
    private static IReplicationService service;
    /** Replicas made or received here, by type. */
    private static final Map<String, ReplicaInfo> replicas = new HashMap<>();
    /**
     * Keyed "events" for the event handler and "<direction> <type>" for progress routines, so a
     * second registration under the same key replaces the instance an un-command will pass.
     */
    private static final Map<String, Object> registered = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        TransportLayer tl = TransportLayer.getInstance();
        tl.setHome(null);
        // Both system properties must be set: System.getProperty returns null for a missing one,
        // and toCharArray on it throws before anything is created.
        LoginInfo li = new LoginInfo(System.getProperty("net.jxta.tls.principal").toCharArray(),
            System.getProperty("net.jxta.tls.password").toCharArray());
        new TLConfigurator(li, new File(TLConfigurator.EDGE_XML)).configure();
        tl.create(li, false);
        // Flags are found by substring in the joined arguments, so "secure later" as one argument
        // or as two gives the same result: secure on, tls off, later on.
        String flags = String.join(" ", args);
        service = ReplicationServiceFactory.newReplicationService("uploads", tl.getPrimaryDomain(),
            flags.contains("secure"), flags.contains("tls"));
        service.create();
        service.getPeerManager().setAutoList(true);
        // Every replica this handler receives is recorded under its type, replacing an earlier one
        // of that type. Its stored bytes are then read back so the printed CRC can be compared
        // with the maker's "Replicated" line.
        service.getReplicaManager().register(new IReplicaHandler()
        {
            public String getSupportedType()
            {
                return "%";
            }

            public boolean handle(ReplicaEvent event) throws Exception
            {
                ReplicaInfo ri = event.getEvent();
                replicas.put(ri.getType(), ri);
                try (InputStream in = service.getStorageManager().getReplicaAsStream(ri))
                {
                    say("Received " + ri.getType() + " " + crc(in.readAllBytes()));
                }
                return true;
            }
        });
        // With "later" the service exists but is not started; the peer stays silent until the
        // "start" command.
        if (flags.contains("later"))
        {
            say("Created");
        }
        else
        {
            command(new String[] { "start" });
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input or when command returns false; the service is destructed
        // before the transport layer, and System.exit ends the JVM even if other threads still
        // run.
        for (String line; (line = in.readLine()) != null;)
        {
            try
            {
                // An empty line splits into one empty token and lands in the default branch as
                // "Unknown ".
                if (!command(line.trim().split(" ")))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a missing argument raising ArrayIndexOutOfBoundsException,
                // is printed and the loop reads the next line.
                say("Failed " + line + ": " + e);
            }
        }
        service.destruct();
        tl.destruct();
        say("Ended");
        System.exit(0);
    }

    private static boolean command(String[] c) throws Exception
    {
        switch (c[0])
        {
            case "start":
                service.start();
                say("Started " + service.getPeerManager().getMyCode());
                break;
            case "peers":
            {
                int n = 0;
                // Only peers that are both available and alive are counted; known but silent peers
                // are left out.
                for (Enumeration e = service.getPeerManager().getKnownPeers().elements(); e.hasMoreElements();)
                {
                    PeerInfo pi = (PeerInfo) e.nextElement();
                    n += pi.isAvailable() && pi.isAlive() ? 1 : 0;
                }
                say("Peers " + n);
                break;
            }
            case "replicate": // type size [zip]
            {
                // Seeding Random with the size makes the same size give the same bytes on every
                // run, so the CRC is reproducible. A negative size throws
                // NegativeArraySizeException, which main reports.
                byte[] data = new byte[Integer.parseInt(c[2])];
                new Random(data.length).nextBytes(data);
                // Any fourth token turns compression on. Java's % keeps the sign, so each byte
                // ends in -6..6; for example -100 % 7 is -2. That few values compress well.
                for (int i = 0; c.length > 3 && i < data.length; i++)
                {
                    data[i] %= 7; // compressible
                }
                ReplicaInfo ri = service.replicate(data, c[1], ReplicaInfo.NORMAL_PRIORITY, c.length > 3);
                // A second replicate of the same type overwrites the entry, so "raw" and "stored"
                // then see only the newer replica.
                replicas.put(c[1], ri);
                say("Replicated " + c[1] + " " + crc(data) + " " + ri.getRuid());
                break;
            }
            case "raw": // type: the file as stored under rsio
            {
                // Prints the stored file's length, its CRC and its first two bytes in hex, so a
                // gzip header would show as 1f8b. A file shorter than two bytes fails here and is
                // reported by main.
                byte[] raw = Files.readAllBytes(service.getStorageManager().getReplica(replicas.get(c[1])).toPath());
                say("Raw " + c[1] + " " + raw.length + " " + crc(raw) + " " + String.format("%02x%02x", raw[0], raw[1]));
                break;
            }
            case "stored": // type: its file and its queue row still there?
            {
                ReplicaInfo ri = replicas.get(c[1]);
                // Checks both places a replica lives: the file the storage manager maps it to, and
                // the queue row found by the replica's hash.
                say("Stored " + c[1] + " file=" + service.getStorageManager().getReplica(ri).exists()
                    + " row=" + (service.getQueueManager().selectReplica(ri.hash()) != null));
                break;
            }
            case "events": // supported types mask
            {
                final int mask = Integer.parseInt(c[1]);
                IReplicaInfoHandler handler = new IReplicaInfoHandler()
                {
                    public int getSupportedTypes()
                    {
                        return mask;
                    }

                    public void handle(ReplicaEvent event)
                    {
                        ReplicaInfo ri = event.getEvent();
                        // A null event is printed as "Uploads done"; any other event names the
                        // uploaded replica's ruid.
                        say(ri == null ? "Uploads done" : "Uploaded " + ri.getRuid());
                    }
                };
                registered.put("events", handler);
                say("Events " + service.getReplicationServer().register(handler));
                break;
            }
            case "unevents":
                // Passes the instance stored by the last "events"; before any "events" it passes
                // null.
                say("Unevents " + service.getReplicationServer().unregister((IReplicaInfoHandler) registered.get("events")));
                break;
            case "progress": // up|down type|TOTAL level
            {
                final String direction = c[1];
                // "TOTAL" uses the shared total filter and needs no level. Any other type needs a
                // level in c[3], or parsing fails and main reports it.
                final ProgressFilter filter = c[2].equals("TOTAL") ? ProgressFilter.TOTAL_FILTER
                    : new ProgressFilter(c[2], Integer.parseInt(c[3]));
                IProgressRoutine routine = new IProgressRoutine()
                {
                    public ProgressFilter getFilter()
                    {
                        return filter;
                    }

                    public int update(ProgressInfo pi)
                    {
                        say("Progress " + direction + " " + filter.getData() + " "
                            + pi.getTotalBytesTransferred() + "/" + pi.getTotalSize());
                        return 1;
                    }
                };
                // The key is the same pair the later "unprogress" command builds, e.g. "down prog"
                // or "up TOTAL".
                registered.put(direction + " " + c[2], routine);
                IProgressRoutine previous = updater(direction).register(routine);
                // register hands back the routine it replaced; its simple class name is printed,
                // or "null" when none was there.
                say("Progress replaces " + (previous == null ? null : previous.getClass().getSimpleName()));
                break;
            }
            case "unprogress": // up|down type|TOTAL
            {
                Object routine = registered.get(c[1] + " " + c[2]);
                // Prints true only when unregister returns the identical object that was
                // registered under this key.
                say("Unprogress " + (updater(c[1]).unregister((IProgressRoutine) routine) == routine));
                break;
            }
            case "dynamics": // heavy data size: Does-I-Have on, and the dispatcher's log lines shown
            {
                IDownloadDispatcher dispatcher = service.getDownloadManager().getDownloadDispatcher();
                dispatcher.setHeavyDataSize(Integer.parseInt(c[1]));
                dispatcher.enableDynamics(true);
                Logger log = Logger.getLogger("P2PRS");
                log.setLevel(Level.FINE);
                // Each call adds one more handler to the shared "P2PRS" logger, which now logs at
                // FINE. Only dispatcher messages, recognised by the "DownloadDispatcher|" marker,
                // are echoed with a "LOG" prefix.
                log.addHandler(new Handler()
                {
                    public void publish(LogRecord r)
                    {
                        if (r.getMessage().contains("DownloadDispatcher|"))
                        {
                            say("LOG" + r.getMessage());
                        }
                    }

                    public void flush()
                    {
                    }

                    public void close()
                    {
                    }
                });
                // The dispatcher may still report false here, since enabling can fail without
                // throwing.
                say("Dynamics " + dispatcher.isEnabled());
                break;
            }
            case "autolist": // true|false
                service.getPeerManager().setAutoList(Boolean.parseBoolean(c[1]));
                say("Autolist " + c[1]);
                break;
            case "announce": // again, as on start
                service.announce(true);
                say("Announced");
                break;
            case "maintain":
                service.getQueueManager().getTuner().setDeleteReplicated(true);
                say("Maintain on");
                break;
            case "exit":
                // The only path that stops the command loop without end of input.
                return false;
            default:
                say("Unknown " + c[0]);
        }
        return true;
    }

    private static IProgressUpdater updater(String direction)
    {
        // "up" selects the replication server; any other word, not only "down", selects the
        // download manager.
        return direction.equals("up") ? service.getReplicationServer() : service.getDownloadManager();
    }

    private static String crc(byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Long.toHexString drops leading zeros, so lines printed here are comparable only with
        // other lines made by this same method.
        return Long.toHexString(crc.getValue());
    }

    private static synchronized void say(String line)
    {
        System.out.println(line);
        System.out.flush();
    }
}
