package com.belmemex.p2ptl.pipe;

import net.jxta.endpoint.Message;

/**
 * Reads each non-empty message a PipeServer receives.
 */
public interface IMessageParser
{
    public void parse( Message msg ) throws Exception;
}
