package com.belmemex.p2ptl.query;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Carries the payload of a received query or response. Instances are created only inside the
 * package.
 */
public class QueryEvent
{
    QueryEvent( byte[] data )
    { this.data = data; }

    /**
     * Returns a new stream over the payload on every call.
     */
    public InputStream getQuery()
    { return new ByteArrayInputStream( data ); }

    protected byte[] data = null;
}
