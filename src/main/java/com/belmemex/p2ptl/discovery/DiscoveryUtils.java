/*
 * Finds JXTA advertisements for peers, peer groups and pipes in a domain's peer group. The peer-ID
 * and pipe lookups read only the local cache. The generic discover method sends remote queries
 * while the domain has a rendezvous connection, then polls the local cache and sleeps between
 * rounds. The name and group-ID lookups delegate to it and narrow the result type. When nothing is
 * found the lookups return null, and IOExceptions are logged rather than thrown.
 */
package com.belmemex.p2ptl.discovery;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.IOException;
import java.util.Enumeration;

import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;

//////////////////////////////////////////////////////////////////////////////
/**
 * The class provides basic Discovery methods.
 */
public final class DiscoveryUtils
{
//////////////////////////////////////////////////////////////////////////////
    private DiscoveryUtils()
    { }
    
//  /////////////////////////////////////////////////////////////////////////////
    /**
     * Discovers a Peer's Advertisement by Peer ID (PID).
     *
     * @param domain The domain that look for the Peer Advertisement.
     * @param pid The PID for which to look for the Peer Advertisement.
     *
     * @return The PeerAdvertisement. <code>null</code> if failed to discover.
     *
     * @see net.jxta.discovery.DiscoveryService
     */
    public static PeerAdvertisement discover( IDomain domain, PeerID pid ) 
    {
        Logger.trace( 
            DiscoveryUtils.class,
            "Discover Peer: " + pid + "|" + domain.getName() 
        );
        
        Enumeration enume = null;
        Advertisement adv = null;
        DiscoveryService discoverysrv = domain.getPeerGroup().getDiscoveryService();

        try 
        {
            // Only the local cache is searched, with no remote query, so a peer not yet cached
            // gives null at once.
            enume = discoverysrv.getLocalAdvertisements(
                DiscoveryService.PEER, "PID", pid.toString()
            );
      
            if( enume.hasMoreElements() ) 
            {
                adv = (Advertisement)enume.nextElement();
                
                Logger.trace( 
                    DiscoveryUtils.class, 
                    "Discovered: " + adv.getAdvType() 
                );
                
                // Only the first cached match is examined; if it is not a PeerAdvertisement the
                // method returns null without trying later matches.
                if( adv instanceof PeerAdvertisement )
                { return (PeerAdvertisement)adv; }
            }
        } 
        catch( IOException e ) 
        { Logger.error( DiscoveryUtils.class, e ); }

        return null;
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    /**
     * Discovers a Peer's Advertisement by Name.
     * 
     * @param domain The domain that looks for the Peer Advertisement.
     * @param peername The Peer name to discover.
     * @param attempts The number of attempts to discover.
     * 
     * @return The PeerAdvertisement.
     * 
     * @throws java.lang.InterruptedException
     */
    public static PeerAdvertisement discover(
        IDomain domain, 
        String peername, 
        int attempts 
    ) throws InterruptedException 
    {
        Logger.trace( 
            DiscoveryUtils.class,
            "Discover Peer: " + peername + "|" + domain.getName() 
        );
        
        // The search runs in the TransportLayer's net peer domain; the domain argument appears
        // only in the trace above.
        Advertisement adv = discover( 
            TransportLayer.getInstance().getNetPeerDomain(), 
            DiscoveryService.PEER, "Name", peername, attempts 
        );
        
        if( adv == null )
        { return null; }
        
        return (PeerAdvertisement)adv;
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    public static PeerGroupAdvertisement discover(
        PeerGroupID pgid, 
        IDomain domain, 
        int attempts
    ) throws InterruptedException
    {
        Logger.trace( 
            DiscoveryUtils.class, 
            "Discover Domain: " + pgid
        );

        // Matches the GID attribute against the group ID's string form.
        Advertisement adv = discover( 
            domain, DiscoveryService.GROUP, TAG_GID, pgid.toString(), attempts 
        );
        
        // A null result or any advertisement that is not a peer group one is logged as a warning
        // and becomes null.
        if( adv == null || !(adv instanceof PeerGroupAdvertisement) )
        {
            Logger.warning( 
                DiscoveryUtils.class, 
                "ADV's discovered: " + adv 
            );

            return null; 
        }
        
        return (PeerGroupAdvertisement)adv;
    }
    
    
//  /////////////////////////////////////////////////////////////////////////////
    public static PipeAdvertisement discoverPipe( String name, IDomain domain ) 
    {
        PipeAdvertisement pipeadv = null;
        Enumeration enume = null;
        DiscoveryService discovery = domain.getPeerGroup().getDiscoveryService();

        try 
        {
            // Local cache only: ADV-type advertisements whose Name matches, each cast to
            // PipeAdvertisement.
            enume = discovery.getLocalAdvertisements( 
                DiscoveryService.ADV, "Name", name 
            );

            while( enume.hasMoreElements() ) 
            {
                pipeadv = (PipeAdvertisement)enume.nextElement();
                
                Logger.trace( 
                    DiscoveryUtils.class, 
                    "Pipe's found: " + pipeadv.getName() 
                );

                // Stops at the first match, so when several pipes share the name, cache
                // enumeration order decides which is returned.
                break;
            }
        } 
        catch( IOException e ) 
        { Logger.error( DiscoveryUtils.class, e ); }
        
        return pipeadv;
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    /**
     * Discovers an Advertisement.
     * 
     * @param domain The domain that look for the Advertisement.
     * @param type The type of the Advertisement.
     * @param name The attribute identifier of the Advertisement.
     * @param value The desired value for that attribute.
     * @param attempts The number of attempts to discover.
     * 
     * @return The Advertisement's or <code>null</code>.
     * 
     * @see net.jxta.discovery.DiscoveryService
     */
    public static Advertisement discover( IDomain domain, int type, String name, String value, int attempts )
        throws InterruptedException
    {
        Logger.trace( 
            DiscoveryUtils.class, 
            "Discover: DOMAIN|TYPE|ATTR|VALUE: " + domain.getName() + "|" +
            type + "|" + name + "|" + value
        );
        
        Enumeration enume = null;
        Advertisement adv = null;
        DiscoveryService discoverysrv = domain.getPeerGroup().getDiscoveryService();

        // One remote query with threshold 1 goes out before the first local lookup, only while a
        // rendezvous is connected; the loop then polls the local cache for what has arrived.
        if( domain.isConnectedToRendezVous() )
        { discoverysrv.getRemoteAdvertisements( null, type, name, value, 1 ); }
        
        // attempts-- >= 0 allows attempts + 1 local lookups: with attempts 2 the lookups run with
        // the counter at 1, 0 and -1, and the first two misses each send a new remote query and
        // sleep 5000 ms, about ten seconds before null. A negative attempts skips the loop.
        while( attempts-- >= 0 && discoverysrv != null ) 
        {
            try 
            {
                enume = discoverysrv.getLocalAdvertisements( type, name, value );
                
                while( enume.hasMoreElements() ) 
                {
                    adv = (Advertisement)enume.nextElement();

                    Logger.trace( 
                        DiscoveryUtils.class, 
                        "Discovered: " + adv.getAdvType() 
                    );

                    // The first local match is returned whatever its concrete type; the typed
                    // overloads narrow it.
                    return adv;
                }
            } 
            catch( IOException e ) 
            { Logger.error( DiscoveryUtils.class, e ); }
            
            Logger.trace( 
                DiscoveryUtils.class,
                "Get Remote Advertisements ATTR|ABOUT|ATTEMPTS LEFT: " + 
                    name + "|" + value + "|" + attempts
            );
            
            // Without a rendezvous connection, or once the counter has gone below zero, the loop
            // ends instead of querying and sleeping again.
            if( domain.isConnectedToRendezVous() && attempts >= 0 )
            { 
                discoverysrv.getRemoteAdvertisements( null, type, name, value, 1 ); 
                // An InterruptedException from this sleep is not caught and reaches the caller.
                Thread.sleep( SLEEP_FOR_TURN );  
            }
            else
            { break; }
        }
        
        Logger.warning( 
            DiscoveryUtils.class,
            "Resource's not discovered: " + value
        );
        
        return null;
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    /** Tag attribute for <code>GID</code> field. */
    public static final String TAG_GID = "GID";
    
//  /////////////////////////////////////////////////////////////////////////////
    /** Represents the number of milliseconds to sleep. */
    private static final int SLEEP_FOR_TURN = 5000;
}
