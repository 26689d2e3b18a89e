package com.belmemex.p2ptl.domain;

/**
 * Receives the rendezvous events (RendezVousEvent.SUPER_*) of a domain it is registered with.
 */
public interface IRendezVousListener
{
    public void handle( RendezVousEvent event );
}
