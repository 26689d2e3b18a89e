package com.belmemex.p2ptl.edge;

import java.util.HashMap;

/**
 * The super edge as seen by its command processor.
 */
public interface ISuperEdge
{
    /**
     * Returns the monitored domains by name.
     */
    public HashMap getDomains();

    /**
     * Wakes the garbage collection pass of idle discovered domains.
     */
    public void flushDomains();
}
