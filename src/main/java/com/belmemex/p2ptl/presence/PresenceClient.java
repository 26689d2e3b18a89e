package com.belmemex.p2ptl.presence;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.pipe.IMessageBuilder;
import com.belmemex.p2ptl.pipe.PipeClient;

import java.io.IOException;
import java.util.Vector;

import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.Message;

/**
 * Announces presence data to the PresenceServers of the same name: the elements appended since
 * the last clear() travel together in one message on each announce2().
 */
public class PresenceClient implements IMessageBuilder, IDestructive
{
    /**
     * @param domain the domain the pipe lives in.
     * @param name the presence service name of the servers.
     * @throws IOException if the pipe cannot be resolved.
     * @throws InterruptedException if interrupted while looking for the pipe.
     */
    public PresenceClient( IDomain domain, String name ) throws IOException, InterruptedException
    {
        pipeClient = new PipeClient( domain, name, this );
    }

    /**
     * Drops every appended element.
     */
    public synchronized void clear()
    { elements.removeAllElements(); }

    /**
     * Appends the bytes of data from offset on as the element called name.
     */
    public synchronized void append( String name, byte[] data, int offset )
    {
        elements.add( new ByteArrayMessageElement( 
            name, null, data, offset, data.length - offset, null 
        ));
    }

    /**
     * Sends one message holding every appended element.
     */
    public synchronized void announce2() throws Exception
    {
        pipeClient.send();
        Logger.trace( this, new StringBuffer( "Presence's announced, elements: " )
            .append( elements.size() ).toString() );
    }

    public synchronized void build( Message msg )
    {
        for( int i = 0; i < elements.size(); ++i )
        { msg.addMessageElement( NAMESPACE, (ByteArrayMessageElement) elements.get(i) ); }
    }

    public void destruct()
    {
        if( pipeClient != null )
        {
            pipeClient.destruct();
            pipeClient = null;
        }
    }

    private PipeClient pipeClient = null;
    private Vector elements = new Vector( 2 );

    /** The message namespace of presence elements, so pipe headers stay out of the event. */
    static final String NAMESPACE = "presence";
}
