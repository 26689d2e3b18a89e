package com.belmemex.p2ptl.presence;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.pipe.IMessageParser;
import com.belmemex.p2ptl.pipe.PipeServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;

/**
 * Listens on the pipe named after the presence service, a propagate pipe unless asked for a
 * unicast one, and hands every received presence message, as a map of element name to element
 * bytes, to each registered handler. The peer's own announcements arrive here too.
 */
public class PresenceServer implements IMessageParser, IDestructive
{
    /**
     * @param domain the domain the pipe lives in.
     * @param name the presence service name; PresenceClient uses the same one.
     * @param isUnicast true for a unicast pipe, false for a propagate pipe.
     * @throws IOException if the pipe cannot be created.
     */
    public PresenceServer( IDomain domain, String name, boolean isUnicast ) throws IOException
    {
        TLErrMessage.throwNullPointerException( domain );
        TLErrMessage.throwNullPointerException( name );

        this.domain = domain;

        if( isUnicast )
        { pipeServer = new PipeServer( domain, name, PipeServer.UNICAST_TYPE, this ); }
        else
        { pipeServer = new PipeServer( domain, name, this ); }

        Logger.trace( this, new StringBuffer( "Presence server's created: " )
            .append( name ).append( "|" ).append( domain.getName() ).toString() );
    }

    public synchronized boolean register( IPresenceHandler handler )
    {
        if( handler == null || handlers.contains( handler ) )
        { return false; }

        return handlers.add( handler );
    }

    public synchronized boolean unregister( IPresenceHandler handler )
    { return handlers.remove( handler ); }

    public void destruct()
    {
        // A null pipe server marks a destructed instance, so a second call does nothing.
        if( pipeServer != null )
        {
            pipeServer.destruct();
            pipeServer = null;

            handlers.removeAllElements();
        }
    }

    /**
     * Turns the presence elements of msg into one event and hands it to every handler; a failing
     * handler is logged and the others still get the event.
     */
    public void parse( Message msg )
    {
        HashMap data = new HashMap();

        Message.ElementIterator iter = msg.getMessageElementsOfNamespace( PresenceClient.NAMESPACE );
        while( iter.hasNext() )
        {
            MessageElement element = iter.next();
            data.put( element.getElementName(), element.getBytes( false ) );
        }

        PresenceEvent event = new PresenceEvent( domain, data );
        Vector hlst = null;

        synchronized( this )
        { hlst = new Vector( handlers ); }

        for( int i = 0; i < hlst.size(); ++i )
        {
            try
            { ( (IPresenceHandler) hlst.get(i) ).handle( event ); }
            catch( Exception e )
            { Logger.error( this, e ); }
        }
    }

    private IDomain domain = null;
    private PipeServer pipeServer = null;
    private Vector handlers = new Vector( 1 );
}
