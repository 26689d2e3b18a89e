package com.belmemex.p2ptl.discovery;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.util.Enumeration;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;

//  //////////////////////////////////////////////////////////////////////////////
public class Discovery implements DiscoveryListener, IDestructive 
{
//  //////////////////////////////////////////////////////////////////////////////
    public Discovery( IDomain domain, IResourceListener listener )
    {
        // Both arguments and the domain's peer group must be non-null here, since listen and
        // interrupt reach the group through domain later.
        TLErrMessage.throwNullPointerException( domain );
        TLErrMessage.throwNullPointerException( listener );
        TLErrMessage.throwNullPointerException( domain.getPeerGroup() );
        
        this.domain = domain;
        this.listener = listener;
    }
    
    public void destruct()
    { 
        // domain doubles as the live flag, so a second destruct does nothing.
        if( this.domain != null )
        {
            // Runs before domain is cleared because interrupt reaches the discovery service
            // through it.
            this.interrupt();

            domain = null;
            listener = null; 
        }
    }
    
    protected void finalize() throws Throwable
    { 
        // domain still set here means destruct was never called explicitly.
        if( domain != null )
        { Logger.warning( this, "finalize() of " + this.toString() ); }
        
        this.destruct(); 
        super.finalize();
    }
    
//  //////////////////////////////////////////////////////////////////////////////
    /**
     * Starts listening for the type of Advertisement.
     *
     * @param peerid The ID of the peer being queried. If <code>null</code>, the 
     * query will be propagated.
     * @param type The type of the Advertisement for which to search.
     * @param attr The attribute identifier of the Advertisement.
     * @param value The desired value for that attribute.
     * @param threshold The maximum number of responses to return from that peer.
     * 
     * @see net.jxta.discovery.DiscoveryService
     */
    public void listen( String peerid, int type, String attr, String value, int threshold )
    {
        DiscoveryService discovery = domain.getPeerGroup().getDiscoveryService();
        // Must be called before destruct, while domain is set. Responses arrive later on
        // discoveryEvent; threshold caps the answers from each responding peer.
        discovery.getRemoteAdvertisements( 
            peerid, type, attr, value, threshold, this
        );
    }
    
    /**
     * Interrupts listening for the type of Advertisement being queried in the 
     * listen method. The Discover listener will no longer receive discovery 
     * events of the specified type.
     *
     * @see net.jxta.discovery.DiscoveryService
     */
    public boolean interrupt()
    {
        return domain.getPeerGroup().getDiscoveryService().removeDiscoveryListener( this );
    }

//  //////////////////////////////////////////////////////////////////////////////
    /**
     * Implements DiscoveryListener interface.
     *
     * @param ev An event fired when a discovery response arrives.
     *
     * @see net.jxta.discovery.DiscoveryListener
     */
    public void discoveryEvent( DiscoveryEvent ev ) 
    {
        Advertisement adv = null;
        Enumeration advs = ev.getResponse().getAdvertisements();

        if( advs != null )
        {
            while( advs.hasMoreElements() ) 
            {
                // Each advertisement is handled on its own: a listener exception or a
                // non-Advertisement element is logged and the rest are still delivered.
                try 
                {
                    adv = (Advertisement)advs.nextElement();
                
                    if( adv == null )
                    { continue; }

                    listener.handle( new ResourceEvent( 
                        domain, adv
                    ));
                } 
                catch( Exception e )
                { Logger.error( this, e ); }
            }
        }
    }
    
//  //////////////////////////////////////////////////////////////////////////////
    protected IDomain domain = null;
    protected IResourceListener listener = null;
    
//  //////////////////////////////////////////////////////////////////////////////
    /** Represents the constant value to define the Peer Advertisement type. */
    public static final int PEER_TYPE = DiscoveryService.PEER;
  
    /** Represents the constant value to define the Domain Advertisement type. */
    public static final int DOMAIN_TYPE = DiscoveryService.GROUP;

    /** Represents the constant value to define the Resource Advertisement type. */
    public static final int RESOURCE_TYPE = DiscoveryService.ADV;
}
