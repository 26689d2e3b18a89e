/*
 * Starts the transport layer and registers printers for the Primary Domain's state, rendezvous and
 * discovery events. It prints its peer ID, then reads one command per line from stdin: a word
 * followed by space-separated arguments. Each command is answered with tagged lines such as
 * JOINED, ADV or ERROR. Derived domains that joined are kept by name in a static map, which later
 * commands consult through their second word. End of input destructs the transport layer and exits
 * with status 0.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.security.DomainInfo;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.jxta.protocol.PeerGroupAdvertisement;

/**
 * An edge peer for the domain tests: creates the transport layer from ./edge.xml, prints the
 * Primary Domain's events and runs one library call per line read on stdin.
 */
public final class DomainPeer
{
    /**
     * Keyed by getName() after a successful join; a later domain with the same name replaces the
     * earlier entry.
     */
    private static final Map<String, DerivedDomain> domains = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        TransportLayer tl = TransportLayer.getInstance();
        tl.setHome(null);
        tl.create(login(), true);
        // The returned DomainState is kept so that enable can print its view beside enable's own
        // result.
        DomainState state = listen();
        System.out.println("PEERID " + tl.getNetPeerDomain().getPeerGroup().getPeerID());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;)
        {
            String[] w = line.split(" ");
            // The second word names the domain; d is null when it is missing or unknown, and
            // commands that use it then throw, which is printed as ERROR.
            DerivedDomain d = domains.get(w.length > 1 ? w[1] : "");
            try
            {
                switch (w[0])
                {
                    case "derive":
                        // derive takes name, principal and password; a missing word throws
                        // ArrayIndexOutOfBoundsException, which is also reported as ERROR.
                        DomainInfo di = new DomainInfo(w[1], w[2].toCharArray(), w[3].toCharArray(), "test");
                        join(new DerivedDomain(), di);
                        break;
                    case "offline":
                        // The argument is the Base64 of the UTF-8 advertisement text, the same
                        // form adv prints. A null DomainInfo makes join take OfflineDomain's
                        // no-argument join.
                        join(new OfflineDomain(new String(Base64.getDecoder().decode(w[1]), StandardCharsets.UTF_8)), null);
                        break;
                    case "adv":
                        System.out.println("ADV " + Base64.getEncoder().encodeToString(d.serialize().getBytes(StandardCharsets.UTF_8)));
                        break;
                    case "rdv":
                        System.out.println("RDV " + d.getName() + " " + TransportLayer.isConnectedToRendezVous(Integer.parseInt(w[2]), d));
                        break;
                    case "enable":
                        System.out.println("ENABLE " + PrimaryDomain.getInstance().enable(Boolean.parseBoolean(w[1])) + " " + state.isEnabled());
                        break;
                    case "resign":
                        System.out.println("RESIGN " + d.resign() + " " + d.isJoined());
                        break;
                    case "flush":
                        d.flush();
                        // Prints the domain's peer group after flush and whether the Primary
                        // Domain still holds references.
                        System.out.println("FLUSHED " + d.getPeerGroup() + " " + PrimaryDomain.getInstance().hasReferences());
                        break;
                    case "destruct":
                        d.destruct();
                        System.out.println("DESTRUCTED " + d.getName() + " " + PrimaryDomain.getInstance().hasReferences());
                        break;
                    case "restart":
                        // A fresh LoginInfo goes to the new create. Listeners are registered again
                        // on the PrimaryDomain instance current after create, and state is
                        // replaced.
                        tl.destruct();
                        tl.create(login(), true);
                        state = listen();
                        System.out.println("RESTARTED");
                        break;
                    default:
                        System.out.println("UNKNOWN " + line);
                }
            }
            catch (Exception e)
            {
                // Any exception from a command prints ERROR with the command word and the
                // exception, and the loop goes on with the next line.
                System.out.println("ERROR " + w[0] + " " + e);
            }
        }
        tl.destruct();
        // System.exit ends the JVM even if other threads are still running.
        System.exit(0);
    }

    /** A fresh one for each create: the configurator shreds it. */
    private static LoginInfo login()
    {
        // Principal and password come from system properties; if either is unset, toCharArray
        // throws a NullPointerException.
        return new LoginInfo(System.getProperty("net.jxta.tls.principal").toCharArray(),
            System.getProperty("net.jxta.tls.password").toCharArray());
    }

    private static void join(DerivedDomain d, DomainInfo di) throws Exception
    {
        try
        {
            // Only the offline command passes a null DomainInfo, and it always passes an
            // OfflineDomain, so the cast holds.
            if (di == null)
            {
                ((OfflineDomain) d).join();
            }
            else
            {
                d.join(di);
            }
            // The domain enters the map only after its join succeeded.
            domains.put(d.getName(), d);
            System.out.println("JOINED " + d.getName() + " " + d.getPeerGroup().getPeerGroupID());
        }
        catch (Exception e)
        {
            // A failed join destructs the domain before rethrowing, and main prints the exception
            // as ERROR.
            d.destruct();
            throw e;
        }
    }

    private static DomainState listen()
    {
        PrimaryDomain pd = PrimaryDomain.getInstance();
        pd.register((IDomainStateListener) e -> System.out.println("STATE " + e.getDomain().getName() + " " + e.getState()));
        pd.register((IRendezVousListener) e -> System.out.println("RDVEVENT " + e.getDomain().getName() + " " + e.getStatus()));
        pd.register((IDiscoveryListener) advs -> {
            // Discovery hands over a raw Enumeration; of its elements, only peer group
            // advertisements are printed, by name.
            for (Enumeration en = advs; en.hasMoreElements();)
            {
                Object adv = en.nextElement();
                if (adv instanceof PeerGroupAdvertisement)
                {
                    System.out.println("DISCOVERED " + ((PeerGroupAdvertisement) adv).getName());
                }
            }
        });
        return new DomainState(pd);
    }
}
