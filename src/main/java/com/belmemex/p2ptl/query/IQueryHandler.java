package com.belmemex.p2ptl.query;

import java.io.OutputStream;

/**
 * Answers the queries a QueryResponse endpoint receives and gets the answers to its own ones.
 */
public interface IQueryHandler
{
    /**
     * Handles a query from another peer; whatever is written to response goes back to the
     * asker, and nothing written means no answer.
     */
    public void processQuery( QueryEvent event, OutputStream response );

    /**
     * Handles an answer to a query this peer sent.
     */
    public void processResponse( QueryEvent event );
}
