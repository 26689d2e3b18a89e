package com.belmemex.p2ptl.domain;

import java.util.Enumeration;

/**
 * Receives the advertisements of each discovery response within a domain it is registered with.
 */
public interface IDiscoveryListener
{
    /**
     * @param advs the advertisements of one discovery response.
     */
    public void handle( Enumeration advs );
}
