/*
 * Runs a console command loop over standard input for a super edge, dispatching each typed line by
 * reflection to a public method named "process_" plus the first word, with the rest of the line as
 * its single String argument. The loop keeps a current domain that most commands act on; it starts
 * at the transport layer's primary domain and is changed by switch, while the super edge supplies
 * the domain map and flushing. stop may be called from another thread and coordinates with the
 * loop through volatile flags. Handlers other than man and switch print their help line instead of
 * acting whenever any argument is given.
 */
package com.belmemex.p2ptl.edge;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import net.jxta.discovery.DiscoveryService;
import net.jxta.peer.PeerID;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * 
 * Command processor class.
 * 
 */
final class CmdProcessor implements ICmdProcessor {

    /**
     * Blocks until end of input or an "exit" line; the super edge must be non-null and is kept for
     * the handlers to use.
     */
    public void start(ISuperEdge se) {
        TLErrMessage.throwNullPointerException(se);

        String cmd = null;

        String value = null;
        String line = null;

        String chunk[] = null;

        // Reused across iterations: everything after the prefix is overwritten each time, so
        // typing "peers" turns it into "process_peers" whatever the previous command was.
        StringBuffer methodName = new StringBuffer(PROCESS_METHOD_PREFIX);

        domain = TransportLayer.getInstance().getPrimaryDomain();

        superEdge = se;

        System.out.println("To get list of supported commands type: man");

        while (keep_running) {
            cmd = value = null;

            System.out.print(PROMPT);

            try {
                // isReady marks that this thread is blocked in readLine, which lets stop decide
                // whether closing the reader is possible.
                isReady = true;
                line = reader.readLine();
                isReady = false;

                // End of input stream.
                if (null == line) {
                    break;
                }

                // Splits at the first space only: "switch my domain" yields command "switch" and
                // value "my domain"; an empty line yields one empty chunk and a line starting with
                // a space yields an empty first chunk, and both are rejected below.
                chunk = line.split(" ", 2);

                if (chunk.length > 0 && chunk[0].length() > 0) {
                    cmd = chunk[0];

                    // "domains " gives an empty second chunk, so value stays null and the handler
                    // acts rather than printing its help.
                    if (chunk.length > 1 && chunk[1].length() > 0) {
                        value = chunk[1];
                    }
                } else {
                    Logger.trace(this, new StringBuffer("Invalid command: ")
                            .append(line).toString());

                    continue;
                }

                if (cmd.equals("exit")) {
                    break;
                }

                methodName.replace(PROCESS_METHOD_PREFIX.length(), methodName
                        .length(), chunk[0]);

                Object args[] = { value };

                Class[] argTypes = { String.class };

                // getMethod sees only public methods with exactly one String parameter, so private
                // helpers cannot be reached and command names are case sensitive: "Peers" looks
                // for process_Peers and falls to the unsupported message.
                getClass().getMethod(methodName.toString(), argTypes).invoke(this, args);

                System.gc();
            } catch (NoSuchMethodException e) {
                System.err.println(new StringBuffer("!Supported: ").append(
                        chunk[0]).toString());
            } catch (Exception e) {
                // Exceptions thrown inside a handler arrive wrapped by invoke and are logged here;
                // the loop then prompts again.
                Logger.error(this, e);
            }
        }
    }

    /**
     * The flag is checked only between commands. After the close, a read throws and is logged, and
     * the cleared flag then ends the loop. While a line is awaited only System.in is closed, as
     * closing the reader would wait for the pending read; the loop then ends once that read returns.
     */
    public void stop() {
        keep_running = false;

        try {
            if (!isReady) {
                reader.close();
            }
            System.in.close();
        } catch (IOException e) {
            Logger.error(this, e);
        }
    }

    /**
     * Lists help by reflection: each public method whose name splits on underscores into exactly
     * "process" and a non-empty second word, except man itself, is invoked with "?" so it prints
     * its own help line, and a new process_ method therefore appears without further changes. The
     * value is only traced when absent and otherwise ignored.
     */
    public void process_man(String value) {
        System.out
                .println("Note: Almost all commands are executed in context of a domain. To switch to another domain use command: switch <domain name>.");

        System.out
                .println("To get help about usage of command, type in lower case: [command name] ?\n");

        if (null == value) {
            Logger.trace(this,
                    new StringBuffer("Invalid value for command - man: ")
                            .append(value).toString());
        }

        String name[] = null;

        Object args[] = { "?" };

        Class[] argTypes = { String.class };

        Method[] methods = getClass().getMethods();

        for (int i = 0; i < methods.length; i++) {
            name = methods[i].getName().split("_");

            // Names without an underscore, such as those inherited from Object, split into one
            // part and are skipped.
            if (null != name && 2 == name.length && name[0].length() > 0
                    && name[1].length() > 0) {
                if (!name[0].equals("process") || name[1].equals("man")) {
                    continue;
                }

                try {
                    getClass().getMethod(methods[i].getName(), argTypes).invoke(
                            this, args);
                } catch (Exception e) {
                    // A failing help call only logs its message, so the listing continues with the
                    // remaining methods.
                    Logger.error(this, e.getMessage());
                }
            }
        }
    }

    private boolean isManRequest(String value) {
        if (null != value && value.equals("?")) {
            return true;
        }

        return false;
    }

    public void process_domains(String value) {
        if (null != value || isManRequest(value)) {
            System.out.println("DOMAINS: to get list of domains.");

            return;
        }

        IDomain dd = null;

        // Discovery callbacks add domains on other threads, under the super edge's lock.
        synchronized (superEdge) {
            for (Iterator iter = superEdge.getDomains().values().iterator(); iter
                    .hasNext();) {
                dd = (IDomain) iter.next();

                System.out.println(dd.getPeerGroup().getPeerGroupName());
            }
        }
    }

    public void process_domain(String value) {
        if (null != value || isManRequest(value)) {
            System.out
                    .println("DOMAIN: to get description about current domain.");

            return;
        }

        System.out.println(domain.getPeerGroup().getPeerGroupAdvertisement()
                .toString());
    }

    /**
     * Requires a domain name; matching compares the whole peer group name exactly, including any
     * spaces.
     */
    public void process_switch(String value) {
        if (null == value || isManRequest(value)) {
            System.out.println("SWITCH: <domain name> to switch domain context.");

            return;
        }

        if (null != value) {
            IDomain dd = null;

            synchronized (superEdge) {
                for (Iterator iter = superEdge.getDomains().values().iterator(); iter
                        .hasNext();) {
                    dd = (IDomain) iter.next();

                    if (dd.getPeerGroup().getPeerGroupName().equals(value)) {
                        System.out
                                .println(new StringBuffer(
                                        "domain context's changed from: ").append(
                                        domain.getPeerGroup().getPeerGroupName())
                                        .append(" to: ").append(
                                                dd.getPeerGroup()
                                                        .getPeerGroupName())
                                        .append(".").toString());

                        domain = dd;
                        break;
                    }

                    // Clearing dd on each mismatch leaves it null after the loop unless a match
                    // set domain to it, so the check below reports a failed switch.
                    dd = null;
                }
            }

            if (domain != dd) {
                System.err.println("There is no such domain to switch on.");
            }

            return;
        }
    }

    public void process_peers(String value) {
        if (null != value || isManRequest(value)) {
            System.out
                    .println("PEERS: to get list of available peers within a domain.");

            return;
        }

        // Lists peers connected through the current domain's rendezvous service, not through the
        // primary domain.
        Vector peerIDs = domain.getPeerGroup().getRendezVousService()
                .getConnectedPeerIDs();

        if (peerIDs.isEmpty()) {
            return;
        }

        PeerID peerID = null;

        for (int i = 0; i < peerIDs.size(); i++) {
            peerID = (PeerID) peerIDs.get(i);

            System.out.println(peerID.toString());
        }
    }

    public void process_pipes(String value) {
        if (null != value || isManRequest(value)) {
            System.out
                    .println("PIPES: to get list of available pipes within a domain.");

            return;
        }

        DiscoveryService ds = domain.getPeerGroup().getDiscoveryService();

        try {
            Enumeration pe = ds.getLocalAdvertisements(DiscoveryService.ADV,
                    "Name", null);

            PipeAdvertisement adv = null;

            Object obj = null;

            while (pe.hasMoreElements()) {
                obj = pe.nextElement();

                // Other named advertisements, such as module advertisements, share the query.
                if (!(obj instanceof PipeAdvertisement)) {
                    continue;
                }

                adv = (PipeAdvertisement) obj;

                System.out.println(new StringBuffer("Pipe's found:\n").append(
                        adv).toString());
            }
        } catch (IOException e) {
            Logger.error(CmdProcessor.class, e);
        }
    }

    public void process_flush(String value) {
        if (null != value || isManRequest(value)) {
            System.out
                    .println("FLUSH: to flush resources that are not using now.");

            return;
        }

        try {
            superEdge.flushDomains();
        } catch (Exception e) {
            Logger.error(this, e);
        }
    }

    public void process_version(String value) {
        if (null != value || isManRequest(value)) {
            System.out.println("VERSION: to get version information about TL.");

            return;
        }

        TransportLayer.getInstance().getVersion();
    }

    public void process_load(String value) {
        if (null != value || isManRequest(value)) {
            System.out
                    .println("LOAD: to get information about current load.");

            return;
        }

        // Unlike the other commands, load reads rendezvous figures from the primary domain
        // whatever the current context, while the domain count comes from the super edge's map.
        RendezVousService rdvSvc = PrimaryDomain.getInstance().getPeerGroup()
                .getRendezVousService();

        System.out.println(new StringBuffer("Domains: ").append(
                superEdge.getDomains().size()).toString());

        System.out.println(new StringBuffer("Peers: ").append(
                rdvSvc.getConnectedPeerIDs().size()).toString());

        Enumeration erdvs = rdvSvc.getConnectedRendezVous();

        int rdvs = 0;

        // The enumeration is walked only to count the connected rendezvous peers, as it offers no
        // size.
        while (erdvs.hasMoreElements()) {
            erdvs.nextElement();
            rdvs++;
        }

        System.out.println(new StringBuffer("Rendezvous: ").append(rdvs).toString());
    }

    /**
     * Current domain context, set when start runs and replaced by switch; handlers that use it
     * rely on start having run first.
     */
    private IDomain domain = null;

    /**
     * True only while start waits in readLine; volatile so that stop on another thread sees the
     * current value.
     */
    volatile boolean isReady = false;

    private ISuperEdge superEdge = null;

    /**
     * Cleared by stop and checked once per loop iteration, so a command already running finishes
     * first.
     */
    private volatile boolean keep_running = true;

    /**
     * Created with the instance over System.in and closed by stop only when no read is pending.
     */
    private BufferedReader reader = new BufferedReader(new InputStreamReader(
            System.in));

    private static final String PROMPT = "# ";

    private static final String PROCESS_METHOD_PREFIX = "process_";

}
