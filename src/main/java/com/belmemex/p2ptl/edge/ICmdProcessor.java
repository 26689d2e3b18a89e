package com.belmemex.p2ptl.edge;

/**
 * Console command processor of a super edge.
 */
public interface ICmdProcessor
{
    /**
     * Processes commands until the input ends or "exit" is typed.
     */
    public void start( ISuperEdge se );
}
