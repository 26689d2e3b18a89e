package com.belmemex.p2ptl.domain;

/**
 * Receives the enabled/disabled state changes of a domain it is registered with.
 */
public interface IDomainStateListener
{
    public void handle( DomainStateEvent event );
}
