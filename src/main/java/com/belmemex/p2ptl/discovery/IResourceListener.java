package com.belmemex.p2ptl.discovery;

/**
 * Receives each advertisement found by a Discovery listen request.
 */
public interface IResourceListener
{
    public void handle( ResourceEvent event );
}
