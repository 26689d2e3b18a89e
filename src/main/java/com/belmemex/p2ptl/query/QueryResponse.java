package com.belmemex.p2ptl.query;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.pipe.IMessageBuilder;
import com.belmemex.p2ptl.pipe.IMessageParser;
import com.belmemex.p2ptl.pipe.PipeClient;
import com.belmemex.p2ptl.pipe.PipeServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLDocument;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.TextDocumentMessageElement;
import net.jxta.impl.protocol.ResolverQuery;
import net.jxta.protocol.ResolverQueryMsg;
import net.jxta.protocol.ResolverResponseMsg;
import net.jxta.resolver.QueryHandler;
import net.jxta.resolver.ResolverService;

/**
 * A query endpoint registered under its name with the resolver service of a domain. Queries made
 * here go to one peer or to the whole domain; the queries received are answered by the
 * IQueryHandler, and the answers to this peer's queries are handed back to it. Payloads travel
 * Base64 encoded, since the resolver carries them as strings. JXTA 2.5's resolver propagates a
 * query only to rendezvous peers (and multicast neighbours), never from a rendezvous to its edges,
 * so a query for the whole domain travels in a propagate pipe named after the handler, which the
 * rendezvous does pass on to the edges listening on it; the answers go back through the resolver.
 */
public class QueryResponse implements QueryHandler, IMessageParser, IMessageBuilder, IDestructive
{
    /**
     * @param name the handler name, the same on every peer of the endpoint.
     * @param domain the domain whose resolver service carries the queries.
     * @param handler answers queries and gets responses.
     * @param isRepropagated true to let the resolver pass a received query on to further peers.
     * @throws IOException if the pipe of the propagated queries cannot be created.
     * @throws InterruptedException if interrupted while looking for that pipe.
     */
    public QueryResponse( String name, IDomain domain, IQueryHandler handler, boolean isRepropagated )
        throws IOException, InterruptedException
    {
        TLErrMessage.throwNullPointerException( name );
        TLErrMessage.throwNullPointerException( domain );
        TLErrMessage.throwNullPointerException( handler );
        TLErrMessage.throwNullPointerException( domain.getPeerGroup() );

        this.name = name;
        this.domain = domain;
        this.handler = handler;
        this.isRepropagated = isRepropagated;

        resolver = domain.getPeerGroup().getResolverService();
        resolver.registerHandler( name, this );
        pipeServer = new PipeServer( domain, name + PIPE_SUFFIX, this );
        pipeClient = new PipeClient( domain, name + PIPE_SUFFIX, this );

        Logger.trace( this, new StringBuffer( "Query handler's registered: " )
            .append( name ).append( "|" ).append( domain.getName() ).toString() );
    }

    /**
     * Sets the payload of the queries sent from now on.
     */
    public synchronized void makeQuery( byte[] query )
    { this.query = Base64.getEncoder().encodeToString( query ); }

    /**
     * Sends the payload set by makeQuery to the peer, or propagates it within the domain when
     * peerIdUri is null.
     *
     * @param peerIdUri the peer ID as a URI string, for example "urn:jxta:uuid-...".
     */
    public synchronized void sendQuery( String peerIdUri )
    {
        ResolverQuery rq = new ResolverQuery( 
            name, 
            null, 
            domain.getPeerGroup().getPeerID().toString(), 
            query, 
            queryId++ 
        );

        if( peerIdUri != null )
        { resolver.sendQuery( peerIdUri, rq ); }
        else
        {
            propagated = rq;
            try
            { pipeClient.send(); }
            catch( Exception e )
            { Logger.error( this, e ); }
        }

        Logger.trace( this, new StringBuffer( "Query's sent: " )
            .append( name ).append( "|" ).append( peerIdUri ).toString() );
    }

    /**
     * With false, responses to this peer's queries are dropped instead of reaching
     * IQueryHandler.processResponse; enabled when created.
     */
    public void enableCallback( boolean isEnabled )
    { this.isCallbackEnabled = isEnabled; }

    public void destruct()
    {
        // A null resolver marks a destructed instance, so a second call does nothing.
        if( resolver != null )
        {
            resolver.unregisterHandler( name );
            resolver = null;
            pipeServer.destruct();
            pipeClient.destruct();
        }
    }

    /**
     * Implements QueryHandler: hands the query to the IQueryHandler and sends what it writes
     * back to the asker.
     */
    public int processQuery( ResolverQueryMsg msg )
    {
        ByteArrayOutputStream response = new ByteArrayOutputStream();

        handler.processQuery( 
            new QueryEvent( Base64.getDecoder().decode( msg.getQuery() ) ), 
            response 
        );

        if( response.size() > 0 )
        {
            ResolverResponseMsg rrm = msg.makeResponse();
            rrm.setResponse( Base64.getEncoder().encodeToString( response.toByteArray() ) );

            resolver.sendResponse( msg.getSrcPeer().toString(), rrm );

            Logger.trace( this, new StringBuffer( "Response's sent: " )
                .append( name ).append( "|" ).append( msg.getSrcPeer() ).toString() );
        }

        return ( isRepropagated ? ResolverService.Repropagate : ResolverService.OK );
    }

    /**
     * Implements QueryHandler: hands the answer to IQueryHandler.processResponse while callbacks
     * are enabled.
     */
    public void processResponse( ResolverResponseMsg msg )
    {
        if( !isCallbackEnabled )
        { return; }

        handler.processResponse( 
            new QueryEvent( Base64.getDecoder().decode( msg.getResponse() ) ) 
        );
    }

    /**
     * Implements IMessageBuilder: puts the query being propagated into the pipe message.
     */
    public void build( Message msg )
    {
        msg.addMessageElement( new TextDocumentMessageElement( 
            ELEMENT, (XMLDocument) propagated.getDocument( MimeMediaType.XMLUTF8 ), null 
        ));
    }

    /**
     * Implements IMessageParser: a propagated query from another peer is handled as if the
     * resolver had brought it; the pipe also brings this peer's own queries, which are skipped.
     */
    public void parse( Message msg ) throws IOException
    {
        ResolverQuery rq = new ResolverQuery( StructuredDocumentFactory.newStructuredDocument( 
            msg.getMessageElement( ELEMENT ) 
        ));

        if( resolver != null && !rq.getSrcPeer().equals( domain.getPeerGroup().getPeerID() ) )
        { processQuery( rq ); }
    }

    private String name = null;
    private IDomain domain = null;
    private IQueryHandler handler = null;
    private ResolverService resolver = null;
    private String query = null;
    private int queryId = 0;
    private boolean isRepropagated = false;
    private volatile boolean isCallbackEnabled = true;
    private PipeServer pipeServer = null;
    private PipeClient pipeClient = null;
    private ResolverQuery propagated = null;

    /** Appended to the handler name for the pipe, so it differs from a presence pipe of that name. */
    private static final String PIPE_SUFFIX = "/query";
    private static final String ELEMENT = "ResolverQuery";
}
