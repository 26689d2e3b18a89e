package com.belmemex.p2ptl.pipe;

import net.jxta.endpoint.Message;

/**
 * Fills in each message a PipeClient sends.
 */
public interface IMessageBuilder
{
    public void build( Message msg ) throws Exception;
}
