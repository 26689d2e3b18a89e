package com.belmemex.p2ptl.presence;

/**
 * Receives the presence messages a PresenceServer it is registered with gets.
 */
public interface IPresenceHandler
{
    public void handle( PresenceEvent event );
}
