package com.belmemex.p2ptl.domain;

import net.jxta.peergroup.PeerGroup;

/**
 * A domain presents a JXTA peer group together with its rendezvous connection, its enabled
 * state and the listeners of its events.
 */
public interface IDomain
{
    public PeerGroup getPeerGroup();

    public String getName();

    public boolean isEnabled();

    public boolean isConnectedToRendezVous();

    public void connectToRendezVous();

    public void disconnectFromRendezVous();

    public boolean register( IRendezVousListener listener );

    public boolean unregister( IRendezVousListener listener );

    public boolean register( IDiscoveryListener listener );

    public boolean unregister( IDiscoveryListener listener );

    public boolean register( IDomainStateListener listener );

    public boolean unregister( IDomainStateListener listener );
}
