/*
 * Keeps the peer directory of a replication service: the RPEERADDRESS table of peer codes, ids and
 * alive flags, mirrored in memory by knownPeers. The constructor loads the rows marked alive into
 * knownPeers, builds the service's own PeerInfo, takes it out of the table's in-memory copy and
 * inserts its row if absent. Adding a peer runs through updatePeer, which merges or stores it,
 * writes it to the database (optionally queueing default replicas) and then calls register to
 * apply the caller's availability. Writes take the DbManager update lock and reads its select
 * lock; the prepared statements live until destruct closes them.
 */
package com.belmemex.p2prs.peer;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Peer manager bound to one replication service; knownPeers never holds the service's own peer,
 * and several methods reject its code.
 */
final class PeerManagerImpl implements IDestructive, IPeerManager
{

    /**
     * Needs the service's domain and peer group ready, since its own name and id come from there;
     * any failure after the table step is logged, then rethrown once the statement is closed.
     */
    PeerManagerImpl( IReplicationService service ) throws Exception
    {
        RSErrMessage.throwNullPointerException( service );

        Logger.trace( this, "{ CTOR within: " + service.getServiceId() );

        this.service = service;
        this.dbManager = service.getDbManager();

        ResultSet rs = null;
        Exception exception = null;
        Connection connection = dbManager.getConnection();

        // The table must exist before the select below and before the statements are prepared
        // against it.
        dbManager.createTable( SQL_CREATE_RPEER_ADDRESS );

        Statement stmt = connection.createStatement();
        try
        {
            rs = stmt.executeQuery( SQL_SELECT_ALL_ALIVE_PEERS );

            long peerCode = 0;

            // Only rows with ALIVE = '1' load, each as alive and keyed by its code, so a peer
            // stored as not alive stays unknown until it is added again.
            while( rs.next() )
            {
                peerCode = rs.getLong( "PEER_CODE" );
                PeerInfo peerInfo = new PeerInfo( rs.getString( "PEER_ID" ), true, false );
                knownPeers.put( new Long( peerCode ), peerInfo );

                Logger.trace( this, "Known peer: " + peerInfo.toString() );
            }
            DbManager.close( rs );

            selectPeer = connection
                    .prepareStatement( SQL_SELECT_PEER );
            // Each prepared statement goes into statements so destruct can close all of them
            // together.
            statements.add( selectPeer );

            deletePeer = connection
                    .prepareStatement( SQL_DELETE_PEER );
            statements.add( deletePeer );

            insertPeer = connection
                    .prepareStatement( SQL_INSERT_PEER );
            statements.add( insertPeer );

            updateAlive = connection
                    .prepareStatement( SQL_UPDATE_ALIVE_STATE );
            statements.add( updateAlive );


            if( knownPeers.isEmpty() )
            {
                Logger.warning( this, "NO KNOWN PEERS !" );
            }

            String id = service.getDomain().getPeerGroup().getPeerName();
            String address = service.getDomain().getPeerGroup().getPeerID().toString();
            // The own peer's id is the peer group name and its address the peer id text; the host
            // address is resolved now because equalNetworks reads it.
            myInfo = new PeerInfo( id, true, address, true );
            myInfo.resolveHostAddress();

            myInfo.setStartTime( service.getStartTime() );
            myInfo.setOnlineTime(service.getOnLineTime());
            // Removing the own code keeps knownPeers to other peers only; when nothing was removed
            // the own row was not loaded as alive, so insertPeer either marks an existing row
            // alive or inserts a new one, with no replica queueing (isAuto false).
            if( knownPeers.remove( myInfo.getLCode() )
                    == null )
            {
                insertPeer( myInfo, 0, false );
            }

        }
        catch( Exception e )
        {
            Logger.error( this, e );
            exception = e;
        }
        DbManager.close( stmt );

        if( exception != null )
        {
            DbManager.close( rs );
            throw exception;
        }

        Logger.trace( this, "MY INFO: " + myInfo.dump() );
        Logger.trace( this, "} CTOR" );
    }

    /**
     * After this knownPeers is null, so any later call that reads it fails; destruct must be the
     * last call.
     */
    public void destruct()
    {
        Logger.trace( this, "{ destruct()" );

        if( knownPeers != null )
        {
            knownPeers.clear();
            knownPeers = null;
        }

        DbManager.close( statements );
        statements.removeAllElements();

        Logger.trace( this, "} destruct" );
    }
    
    /**
     * Goes through updatePeer with isAuto false, which makes insertPeer always queue default
     * replicas from fromRuid for a newly stored peer.
     */
    public void addPeer( PeerInfo pi,long fromRuid ) throws Exception
    {
        updatePeer( pi,fromRuid, false );
    }
    
    /**
     * With isAuto true insertPeer queues default replicas, with fromRuid 0, only while isAutoList
     * is set.
     */
    public void addPeer( PeerInfo pi ) throws Exception
    {
        updatePeer( pi,0, true );
    }

    /**
     * Here isAuto selects whether the isAutoList flag or a fixed true decides replica queueing.
     * The caller's availability is kept in available and passed to register at the end, so
     * register can see a change against the stored state.
     */
    private synchronized void updatePeer( PeerInfo pi,long fromRuid, boolean isAuto ) throws Exception
    {
        Logger.trace( this, "{ updatePeer() " + pi + "| Enqueue from: " + fromRuid + "|" + isAuto );

        RSErrMessage.throwNullPointerException( pi );
        if (myInfo.getCode() == pi.getCode())
        {
            RSErrMessage.throwRuntimeException( RSErrMessage.INVALID_PEER_ID );
        }

        // Read before any change, because a new peer is stored unavailable below.
        boolean available = pi.isAvailable();
        PeerInfo stored = (PeerInfo) knownPeers.get(pi.getLCode( ));

        // An unknown peer is stored as the passed object itself, set unavailable, so that register
        // sees a change from false when the caller said it was available. If insertPeer throws,
        // the peer is not put into knownPeers.
        if( stored == null )
        {
            stored = pi;
            stored.setAvailable( false );

            if(isAuto)
                insertPeer( stored,fromRuid , isAutoList );
            else
                insertPeer( stored,fromRuid , true );
        }
        else
        {
            Logger.trace( this, "Update PI: " + stored.dump() );
            boolean isAvailable = stored.isAvailable();
            // For a known peer the new data is copied in but the stored availability is kept; only
            // register may change it.
            stored.copy( pi );
            stored.setAvailable( isAvailable );
        }

        knownPeers.put( stored.getLCode(), stored );

        Logger.trace( this, "PI: " + stored.dump() );
        
        register( stored.getCode(), available );
    }


    /**
     * Returns rows from the last statement run: 1 when the peer row already existed, the insert
     * count otherwise, and when queueing ran, the count of default replica rows inserted.
     */
    private synchronized int insertPeer( PeerInfo pi, long fromRuid, boolean isAuto ) throws Exception
    {
        Logger.trace( this, "{ insertPeer() " + pi );

        int rows = 0;
        Exception exception = null;
        // 0: no DB lock held, 2: update lock held
        int dbResState = RwSync.RELEASED;

        try
        {
            // A failed select yields null here, so an error reading the row is handled as a
            // missing row.
            boolean exists = selectPeer( pi ) != null ? true : false;
            if( exists )
            {
                rows = 1;
                // Runs before this method takes the update lock, since updateAliveState takes that
                // lock itself.
                updateAliveState( pi, true );
                Logger.trace( this, "Peer's updated: " + pi );
            }

            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;

            if( !exists )
            {
                // Parameter order matches SQL_INSERT_PEER: code, id, then the alive flag as '1' or
                // '0'.
                insertPeer.setLong( 1, pi.getCode() );
                insertPeer.setString( 2, pi.getId() );

                if( pi.isAlive() )
                {
                    insertPeer.setString( 3, "1" );
                }
                else
                {
                    insertPeer.setString( 3, "0" );
                }

                rows = insertPeer.executeUpdate();
                if( rows > 0 )
                {
                    dbManager.getConnection().commit();
                    
                    // The peer's storage directory is made only after its row is committed.
                    service.getStorageManager().makeDirectory(pi);
                }
                Logger.trace( this, "Peer's inserted: " + pi );
            }

            if( rows > 0 && isAuto )
            {
                // Prepared once, on first use (the queue table is made after this manager), and
                // closed in destruct().
                if( insertDefRps == null )
                {
                    insertDefRps = dbManager.getConnection().prepareStatement(IQueueManager.SQL_INSERT_DEFINED_RPS);
                    statements.add( insertDefRps );
                }

                // Binds own code, peer code and fromRuid, in the order SQL_INSERT_DEFINED_RPS of
                // IQueueManager expects.
                insertDefRps.setLong( 1,myInfo.getCode() );
                insertDefRps.setLong( 2,pi.getCode() );                
                insertDefRps.setLong( 3,fromRuid );

                rows = insertDefRps.executeUpdate();
                if( rows > 0 )
                {
                    dbManager.commit();
                }
                
                Logger.trace( this, "Replicas's enqueued: " + rows + "|" + pi );
            }
        }
        catch( Exception e )
        {
            exception = e;
            Logger.error( this, e );
        }

        // The lock is released on success and on failure alike, but only if it was taken, which
        // dbResState records.
        if( RwSync.UPDATE == dbResState )
        {
            dbManager.releaseUpdate();
        }

        if( exception != null )
        {
            throw exception;
        }
                
        // Runs after the lock is released; for each replica the queue manager lists for the peer,
        // the replication server's progress is raised by that replica's size.
        if ( isAuto && rows > 0 )
        {
            IReplicationServer rs = service.getReplicationServer();
            List replicas = service.getQueueManager().getReplicasSize( true,null,pi );
            Iterator iter = replicas.iterator();
            while( iter.hasNext() )
            {
                ReplicaInfo ri = (ReplicaInfo)iter.next();                
                rs.updateProgressInfo( ri.getType(),ri.getSize(),0,true );
            }
       }
                
        return rows;
    }

    /**
     * Returns the number of rows deleted, 0 when no row had the code; knownPeers changes only
     * after a commit.
     */
    public int deletePeer( PeerInfo pi ) throws Exception
    {
        RSErrMessage.throwNullPointerException( pi );

        int exitCode = 0;

        Exception exception = null;
        int dbResState = RwSync.RELEASED;

        try
        {
            // The parameter is bound under the update lock, so no other thread rebinds it before
            // the delete runs.
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            deletePeer.setLong( 1, pi.getCode() );
            exitCode = deletePeer.executeUpdate();

            if( exitCode > 0 )
            {
                dbManager.getConnection().commit();
                // A deleted peer is no longer known, so a later addPeer stores it again.
                knownPeers.remove( pi.getLCode() );
            }
        }
        catch( Exception e )
        {
            exception = e;
            Logger.error( this, e );
        }

        if( RwSync.UPDATE == dbResState )
        {
            dbManager.releaseUpdate();
        }

        if( exception != null )
        {
            throw exception;
        }
        return exitCode;
    }

    /**
     * A peer not in knownPeers (one stored not alive, which the constructor does not load) has its
     * flag changed on pi itself. The in-memory flag changes first and is restored if the database
     * update fails; a commit happens only when a row changed.
     */
    public int updateAliveState( PeerInfo pi, boolean alive ) throws Exception
    {
        // The database row is always found by pi's code, even when the in-memory flag is set on
        // the known copy instead.
        PeerInfo knownPeer = exists( pi ) ? getInfo( pi.getCode() ) : pi;
        boolean lastAlive = knownPeer.isAlive();
        Logger.trace( this, "{ updateAliveState() of "+knownPeer+"| to: "+alive );

        knownPeer.alive = alive;

        int rows = 0;
        Exception exception = null;
        int dbResState = RwSync.RELEASED;

        try
        {
            // Bound under the update lock, so no other thread rebinds the parameters before the
            // update runs.
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            if( alive )
            {
                updateAlive.setString( 1, "1" );
            }
            else
            {
                updateAlive.setString( 1, "0" );
            }

            updateAlive.setLong( 2, pi.getCode() );
            // Zero rows means no row had that code; the in-memory flag then stays changed and
            // nothing is committed.
            rows = updateAlive.executeUpdate();
            if( rows > 0 )
            {
                dbManager.getConnection().commit();
                Logger.trace( this, "Peer alive state has updated: " + knownPeer );
            }
        }
        catch( Exception e )
        {
            exception = e;
            knownPeer.alive = lastAlive;
            Logger.error( this, e );
        }

        if( RwSync.UPDATE == dbResState )
        {
            dbManager.releaseUpdate();
        }

        if( exception != null )
        {
            throw exception;
        }

        Logger.trace( this, "} updateAliveState() of "+knownPeer );
        return rows;
    }

    /**
     * Marks the peer not alive first. If the queue manager counts active replicas, e.g. 3, that
     * count is returned and the peer keeps its row and queue data; at 0 its addressee and inbound
     * entries are deleted, then its row, and 0 is returned.
     */
    public int removePeer( PeerInfo pi ) throws Exception
    {
        RSErrMessage.throwNullPointerException( pi );
        updateAliveState( pi, false );

        IQueueManager qm = service.getQueueManager();

        int exitCode = qm.getActiveReplicasCount( pi );

        if( exitCode > 0 )
        {
            return exitCode;
        }

        qm.deleteAddressee( pi );
        qm.deleteInboundInfo( pi );
        deletePeer( pi );

        return exitCode;
    }

    /**
     * Checks memory only, not the table, so a peer stored as not alive reports false.
     */
    public boolean exists( PeerInfo info )
    {
        return knownPeers.containsKey( info.getLCode() );
    }

    /**
     * Returns a PeerInfo built from PEER_ID and the ALIVE column, or null when no row matches or
     * any error occurs; errors are only logged.
     */
    private PeerInfo selectPeer( PeerInfo peerInfo )
    {
        ResultSet rs = null;
        PeerInfo result = null;
        // 0: no DB lock held, 1: select lock held
        int dbResState = RwSync.RELEASED;
        
        try
        {
            this.selectPeer.setLong( 1,peerInfo.getCode() );
            dbManager.acquireSelect();
            dbResState = RwSync.SELECT;
            rs = selectPeer.executeQuery();
            if (rs.next())
            {                
                boolean alive = false;
                // Spaces are stripped before parsing, so a stored "1" yields alive true and "0"
                // yields false.
                String temp_flag = rs.getString( "ALIVE" ).replaceAll( " ","" );
                if (temp_flag != null)
                {
                    if( Integer.parseInt(temp_flag) == 1 )
                    alive = true;
                }
   
                result = new PeerInfo( rs.getString( "PEER_ID" ), alive, false );                                
            }
        }
        catch( Exception e )
        {
            Logger.error( this, e );
        }
        // The result set is closed and the select lock released whether or not the query
        // succeeded.
        DbManager.close( rs );

        if( RwSync.SELECT == dbResState )
        {
            dbManager.releaseSelect();
        }

        Logger.trace( this, "Peer's selected: " + result );
        return result;
    }

    public synchronized boolean register( IPeerInfoHandler handler )
    {
        RSErrMessage.throwNullPointerException( handler );
        // Vector.add accepts duplicates, so a handler added twice is called twice per change.
        boolean result = infoHandlers.add( handler );
        Logger.trace( this, "Registered handler: " + handler + "|" + result );
        return result;
    }

    public synchronized boolean unregister( IPeerInfoHandler handler )
    {
        RSErrMessage.throwNullPointerException( handler );
        // Vector.remove drops only the first matching entry.
        boolean result = infoHandlers.remove( handler );
        Logger.trace( this, "Unregistered handler: " + handler.hashCode( ) + "|" + result );
        return result;
    }

    /**
     * True as soon as one known peer is both available and alive; an empty table gives false.
     */
    public boolean existsAvailable()
    {
        PeerInfo entry = null;
        Enumeration iter = knownPeers.elements();

        while( iter.hasMoreElements() )
        {
            entry = (PeerInfo) iter.nextElement();

            if( entry.isAvailable() && entry.isAlive() )
            {
                return true;
            }
        }

        Logger.trace( this, "No available peers" );
        return false;
    }

    public PeerInfo authorize( long peerCode )
    {
        PeerInfo result = getInfo( peerCode );
        Logger.trace( this, "Authorized: " + peerCode );
        return result;
    }

    /**
     * Looks only in knownPeers; an unknown code goes to RSErrMessage.throwRuntimeException with
     * UNKNOWN_PEER_ID.
     */
    public PeerInfo getInfo( long peerCode )
    {
        PeerInfo info = (PeerInfo) knownPeers.get( new Long( peerCode ) );
        if (info == null)
        {
            RSErrMessage.throwRuntimeException( RSErrMessage.UNKNOWN_PEER_ID );
        }
        return info;
    }

    /**
     * Does nothing while the domain is disabled. Availability is changed only for a
     * server-resolved peer. Example: last false, new true, resolved: the flag becomes true, an
     * event is dispatched and the handlers run; an unresolved peer keeps its flag and nothing is
     * sent.
     */
    public synchronized void register( long peerCode, boolean newstatus )
    {
        Logger.trace( this, "{ register() for " + service.getServiceId() );

        if( !( service.getDomain().isEnabled() ) )
        {
            IDomain d = service.getDomain();
            Logger.trace( this, "Peer registration's skiped due to domain state: "
                                +d.getName( )+"|"+d.isEnabled( ) );
            return;
        }

        if(peerCode == myInfo.getCode())
        {
            RSErrMessage.throwRuntimeException( RSErrMessage.INVALID_PEER_ID );
        }                
        PeerInfo peer = getInfo( peerCode );

        boolean lastStatus = peer.isAvailable();
        boolean peerResolved = peer.isServerResolved();

        Logger.trace( this, "REG PEER STATUS|AVAIL: "+newstatus+"|"+lastStatus+peer.dump( ) );
        if( peerResolved )
        {
            Logger.trace( this, "UPDATE AVAIL FROM|TO: "+lastStatus+"|"+newstatus );
            peer.setAvailable( newstatus );
        }

        // The event goes out each time a resolved peer is available, even when its flag did not
        // change.
        if( peerResolved && peer.isAvailable( ) )
        {
            service.getEventDispatcher( ).dispatchEvent( peer );
        }

        if( lastStatus != newstatus && peerResolved )
        {
            Logger.trace( this, "Call peer info handler due to changed state" );

            Enumeration pe = infoHandlers.elements();

            IPeerInfoHandler handler;
            while( pe.hasMoreElements() )
            {
                handler = (IPeerInfoHandler) pe.nextElement();
                // A failing handler is logged so the remaining handlers are still called.
                try
                {
                    Logger.trace( this, "Call peer info handler: " + handler.toString() );
                    handler.handle( peer );
                }
                catch( Exception e )
                {
                    Logger.error( this, e );
                }
            }
        }
        Logger.trace( this, "PEER's REG: " + peer.dump() );
        Logger.trace( this, "} register() within: " + service.getServiceId() );
    }

    public boolean equalNetworks( PeerInfo peerB )
    {
        boolean result = false;
        byte[] A = myInfo.getHostAddress().getAddress();
        byte[] B = peerB.getHostAddress().getAddress();

        if( A[0] == B[0] && A[1] == B[1] )
        {
            result = true;
        }

        return result;
    }

    /**
     * Each side sums online time and start time; e.g. mine 100 + 1000 and the peer's 50 + 1000
     * give 50, a positive result meaning my sum is larger.
     */
    public long compareTotalTime(PeerInfo peer )
    {
        long a = myInfo.getOnlineTime() + myInfo.getStartTime();
        long b = peer.getOnlineTime() + peer.getStartTime();
        return a - b;
    }

    public long getMyCode()
    {
        return myInfo.getCode();
    }

    public PeerInfo getMyInfo()
    {
        return myInfo;
    }
    
    /**
     * Returns the live table itself, so callers see and can change the manager's state.
     */
    public Hashtable getKnownPeers()
    {
        return knownPeers;
    }
    
    public boolean isAutoList()
    {
        return isAutoList;
    }   
    
    public void setAutoList(boolean isAutoList )
    {
       this.isAutoList = isAutoList;
    }
            

    private PeerInfo myInfo = null;

    private DbManager dbManager = null;


    private IReplicationService service = null;
    private Vector infoHandlers = new Vector();

    /**
     * Volatile because setAutoList may run on another thread than updatePeer, which reads it
     * without taking this lock in setAutoList.
     */
    private  volatile boolean	isAutoList = false;
    
    /**
     * Keyed by peer code as a Long; holds every known peer except the service's own.
     */
    private Hashtable knownPeers = new Hashtable( 10 );

    private PreparedStatement selectPeer = null;
    private PreparedStatement deletePeer = null;
    private PreparedStatement insertPeer = null;
    private PreparedStatement updateAlive = null;
    
    private PreparedStatement	insertDefRps=null;
    
    /**
     * Initial capacity for the four statements prepared in the constructor plus insertDefRps.
     */
    private static final int STMTS_NUMBER = 5;

    private Vector statements = new Vector( STMTS_NUMBER );

    private static final String SQL_SELECT_PEER =
            "SELECT * FROM RPEERADDRESS WHERE (PEER_CODE = ?)";


    private static final String SQL_SELECT_ALL_ALIVE_PEERS =
            "SELECT * FROM RPEERADDRESS WHERE ALIVE = '1'";

    private static final String SQL_INSERT_PEER =
            "INSERT INTO RPEERADDRESS(PEER_CODE,PEER_ID,ALIVE) VALUES (?,?,?)";

    private static final String SQL_DELETE_PEER =
            "DELETE FROM RPEERADDRESS WHERE (PEER_CODE = ?)";

    private static final String SQL_UPDATE_ALIVE_STATE =
            "UPDATE RPEERADDRESS SET ALIVE = ? WHERE (PEER_CODE = ?)";




    /**
     * PEER_CODE is the primary key and PEER_ID is unique, so a second peer with an id already
     * stored fails on insert; ALIVE holds '1' or '0'.
     */
    private static final String SQL_CREATE_RPEER_ADDRESS =
            "CREATE TABLE RPEERADDRESS" +
            " (PEER_CODE BIGINT,PEER_ID VARCHAR(64) NOT NULL UNIQUE,ALIVE CHAR(1) NOT NULL DEFAULT '1', "
            +"CONSTRAINT PEERCODE_PK PRIMARY KEY(PEER_CODE))";
}
