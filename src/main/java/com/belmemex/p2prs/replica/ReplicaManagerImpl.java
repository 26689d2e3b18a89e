/*
 * Runs a background thread that queries the replica queue table and offers each selected row to
 * the registered handlers. The rows selected are those whose maker column differs from this peer's
 * code and whose type matches one of the handlers' LIKE patterns. The constructor prepares the
 * state-update statement, builds the fixed prefix of the select, and seeds the event queue. run
 * waits, then handle drains the queue and calls selectReplicas to refill the shared replicas
 * vector, and handleReplica dispatches each entry. When a handler accepts a replica,
 * updateReplicaState writes "0" to that row, with all database work bracketed by DbManager's
 * select or update locks.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2prs.utils.ThreadManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

final class ReplicaManagerImpl 
	extends ThreadManager
	implements IReplicaManager
{
	ReplicaManagerImpl( 
			final IReplicationService service ) 
		throws SQLException
	{		
		// Fails fast on a null service before any field is assigned.
		RSErrMessage.throwNullPointerException( service );

		Logger.trace( this,
				"CTOR within: " + service.getServiceId() );
		
		this.service = service;
		
		dbManager = service.getDbManager();
		
		Connection conn = dbManager.getConnection();

		// Prepared once and reused by updateReplicaState under the update lock; parameter 1 is the
		// state flag and parameter 2 the replica hash.
		updateStat = conn.prepareStatement( IQueueManager.SQL_UPDATE_RUID_STATE );
		
		statements.add( updateStat );
		
		// Appends "<maker> <> <my code>) AND (", so the stored prefix excludes rows made by this
		// peer and leaves an open group that selectReplicas fills with type conditions.
		sqlSpart.append( IQueueManager.RP_MAKER ).append( " <> " );
		
		sqlSpart.append( service.getPeerManager().getMyCode() ).append( ") AND (");
		
		// Seeds one pending marker so the first wakeup of run performs a selection pass without
		// waiting for enqueueEvent.
		eventsQueue.add( new Integer( 0 ) );
	}
	/* (non-Javadoc)
	 * @see com.belmemex.p2ptl.destructive.IDestructive#destruct()
	 */
	public void destruct() 
	{
		Logger.trace( this, "{ DTOR" );
		
		replicas.clear();
		
		// The statement is closed under the update lock so the close cannot overlap an
		// executeUpdate in updateReplicaState.
		dbManager.acquireUpdate();
		
		DbManager.close( updateStat );
		
		dbManager.releaseUpdate();

		super.destruct();
		
		Logger.trace( this, "} DTOR" );
	}
	/* (non-Javadoc)
	 * @see com.belmemex.p2prs.utils.ThreadManager#start()
	 */
	public void start() 
	{
		Logger.trace( this, "{ start()" );
		
		// The thread name joins a class-wide start counter and the service id; the third start
		// with service id "S1" gives "RPMN-3_S1".
		super.start( 
				new StringBuffer( "RPMN-" )
					.append( ++counter ).append( "_" )
					.append( service.getServiceId() ).toString() );
		
		Logger.trace( this, "} start()" );
	}
	
	/**
	 * @see com.belmemex.p2prs.utils.ThreadManager#setPriority(int)
	 */
	@Override
	public void setPriority( int priority )
	{
		super.setPriority( priority );
	}
	
	/**
	 * @param handler
	 */
	public synchronized void register( IReplicaHandler handler )
	{
		RSErrMessage.throwNullPointerException( handler );
		
		replicaHandlers.add( handler );
		
		Logger.trace( this,
				"Registered handler: " + handler );
	}
	/**
	 * @param handler
	 */
	public synchronized void unregister( IReplicaHandler handler )
	{
		RSErrMessage.throwNullPointerException( handler );

		replicaHandlers.remove( handler );
		
		Logger.trace( this,
				"Unregistered handler: " + handler );
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		Logger.trace( this, "{ run()" );
				
		while( keepRunning )
		{
			try
			{
				waiting( getRandTime() );
				
				// keepRunning is rechecked after the wait so a stop requested during the wait does
				// not begin another pass.
				if( keepRunning && !eventsQueue.isEmpty() )
				{
					handle();
				}
			}
			catch( InterruptedException ie )
			{
				Logger.warning( this, 
						"Interrupt signal's been received for: " + getName() );
				// An interrupt ends the loop; any other exception is logged and the loop keeps
				// running.
				break;
			}
			catch( Exception e )
			{
				Logger.error( this, e );
			}
		}
		
		Logger.trace( this, "} run()" );
	}
	/**
	 * 
	 * @param ri
	 */
	public void enqueueEvent( ReplicaInfo ri )
	{
		// Only a marker is queued and ri is not stored; handle just tests whether the queue is
		// non-empty and then clears it.
		eventsQueue.add( new Integer( 0 ) );
		
		// Setting the flag before release makes a pass already running in handle stop at its next
		// replica, so that selection is redone.
		isNotified = true;
		
		release();
	}
	/**
	 * 
	 * @throws Exception
	 */
	private final void selectReplicas() 
		throws Exception
	{   
		ResultSet rs = null;
		Statement stmt = null;
		
		Exception exception = null; 
		
		int dbResState = RwSync.RELEASED;
		
		StringBuffer selectInRuids = new StringBuffer( sqlSpart.toString() );
				
		try
		{
			// Cleared first, so with no handlers the following pass sees an empty list.
			replicas.clear();
			
			// Returns before any lock is taken or any statement is created.
			if(replicaHandlers.size() < 1 )
				return;
			
			IReplicaHandler handler;
			
			for( int i = 0 ; i < replicaHandlers.size(); i++ )
			{
				handler = (IReplicaHandler)replicaHandlers.get( i );
				
				String[] type = 
					handler.getSupportedType().split( ";" );
				
				for( int j = 0; j < type.length; j++ )
				{					
					// The first pattern of the first handler gets no OR and each later one is
					// prefixed by OR. Handlers typed "a%;b" and "c" give "type LIKE 'a%' OR type
					// LIKE 'b' OR type LIKE 'c'".
					if ( i == 0 && j == 0 ) 
					{
						selectInRuids.append( IQueueManager.RP_TYPE ).append( " LIKE '" );						
					} 
					else 
					{
						selectInRuids.append( " OR " ).append( IQueueManager.RP_TYPE ).append( " LIKE '" );
					}
					selectInRuids.append( type[ j ] ).append( "'" );
				}
			}
			
			// Closes the group opened in the constructor and orders by priority descending, then
			// ruid, so higher-priority replicas come first.
			selectInRuids.append( ") ORDER BY " ).append( IQueueManager.RP_PRIO );
			selectInRuids.append( " DESC" ).append( "," ).append( IQueueManager.RP_RUID );

			Logger.trace( this, 
					"SQL Request: " + selectInRuids );
			
			dbManager.acquireSelect();
			
			// Records that the select lock is held, so the release after the try happens only if
			// the acquire succeeded.
			dbResState = RwSync.SELECT;
			
			stmt = dbManager
				.getConnection().createStatement();
			
			rs = stmt.executeQuery( selectInRuids.toString() );
			
			while( rs.next() )
			{
				String flag = "0";
				
				long rpRuid = 
					rs.getLong( IQueueManager.RP_RUID );

				long rpCrc = 
					rs.getLong( IQueueManager.RP_CRC );
				
				long rpSize = 
					rs.getLong( IQueueManager.RP_SIZE );
				
				byte rpPrio = 
					rs.getByte( IQueueManager.RP_PRIO );

				String rp_type = 
					rs.getString( IQueueManager.RP_TYPE );

				long rpMaker = 
					rs.getLong( IQueueManager.RP_MAKER );
				
				flag = rs.getString( IQueueManager.RP_DLST );
				
				// Each flag column counts as true only when it is non-null and parses to 1; a
				// non-numeric value throws and is rethrown after cleanup.
				boolean rpDlst = 
					( flag != null && Integer.parseInt( flag )  == 1 )? true : false;
				
				flag = rs.getString( IQueueManager.RP_ZIPE );
				
				boolean rpZipe = 
					( flag != null && Integer.parseInt( flag )  == 1 )? true : false;
				
				flag = rs.getString( IQueueManager.RP_MULTI );
				
				boolean rpMult = 
					( flag != null && Integer.parseInt( flag )  == 1 )? true : false;

				// Only the maker code is known here; handleReplica later swaps in the peer
				// manager's current info for that code.
				ReplicaInfo ri = new ReplicaInfo( 
						PeerInfo.valueOf( rpMaker ), rpRuid, rp_type );
				
				ri.setDlst( rpDlst ).setSize( rpSize ).setZipe( rpZipe );
				
				ri.setPrio( rpPrio ).setMulti( rpMult ).setCrc( rpCrc );
				
				replicas.add( ri );
			}
		}
		catch( Exception e ) 
		{
			// The exception is kept so the statement is closed and the lock released before it is
			// rethrown.
			exception = e;
			
			Logger.error( this, e );
		}
		
		DbManager.close( stmt );
		
		if( RwSync.SELECT == dbResState )
		{
			dbManager.releaseSelect();
		}
		
		if( exception != null )
		{
			throw exception;
		}
		
		Logger.trace( this, 
				"Replicas for handling: " + replicas.size() );
	}
	/**
	 * @param ri
	 * @param state
	 * @throws SQLException
	 */
	public void updateReplicaState( ReplicaInfo ri, boolean state ) 
		throws SQLException
	{
		RSErrMessage.throwNullPointerException( ri );

		// Same lock-tracking pattern as selectReplicas: release happens only after a successful
		// acquire.
		int dbResState = RwSync.RELEASED;
		
		try
		{
			dbManager.acquireUpdate();
			 
			dbResState = RwSync.UPDATE;
			 
			// true writes "1" and false writes "0" into the row identified by ri.hash().
			if ( state ) 
			{
				updateStat.setString( 1, "1" );
			} 
			else 
			{
				updateStat.setString( 1, "0" );
			}
			
			updateStat.setLong( 2, ri.hash() );
			
			int count = updateStat.executeUpdate();
						
			// A commit happens only when at least one row changed; zero rows is logged as an
			// error. Exceptions are logged, not rethrown.
			if ( count > 0 ) 
			{
				dbManager.commit();
				
				Logger.normal( this, 
						"HISTORY: " + ri );
			} 
			else 
			{
				Logger.error( this,
						"!HISTORY: " + ri );
			}
		}
		catch( Exception e ) 
		{
			Logger.error( this, e );
		}
		
		if( RwSync.UPDATE == dbResState )
		{
			dbManager.releaseUpdate();
		}
	}
	
	private final void handleReplica( ReplicaInfo ri )
	{
		IReplicaHandler handler = null;
		
		// Handlers are tried in registration order until one whose type matches handles the
		// replica and returns true.
		for( int iter = 0; iter < replicaHandlers.size(); iter++ )
		{						
			handler = (IReplicaHandler)replicaHandlers.get( iter );
			
			String[] types = handler.getSupportedType().split(";");
			
			if (types == null) {
				break;
			}
			
			String regex = null;
			boolean isns = true;
			
			for (int i = 0; i < types.length; i++ ) 
			{
				// Turns a LIKE pattern into a whole-string regex: dots are escaped, % becomes .*
				// and ? becomes any one character. For example, "img.%" becomes "img\..*", which
				// matches "img.png".
				regex = types[i].replaceAll("\\.", "\\\\.");
				regex = regex.replaceAll("%", ".*");
				regex = regex.replace('?', '.');
				
				if (ri.getType().matches(regex)) 
				{
					isns = false;
					break;
				}
			}

			if (isns) 
			{
				continue;
			}

			try
			{
				long peer_code = ri.getPeerInfo().getCode();
				 
				// Peer info is refreshed before the liveness check; for a peer that is not alive
				// no handler is called and the loop moves to the next handler.
				PeerInfo pi = 
					service.getPeerManager().getInfo( peer_code );
				 
				 ri.setPeerInfo( pi );
				 
				if (pi.isAlive() ) 
				{
					// handle event if it is ready
					if ( handler.handle( new ReplicaEvent( service, ri ) ) ) 
					{
						// An accepted replica has its state set to "0" and ends the search; a
						// false result lets the next matching handler try.
						updateReplicaState( ri, false );
						 
						return;
					}
				} 
				else 
				{
					Logger.trace( this, 
							"Replica handling's skiped due to peer state: " + pi );
				}
			} 
			catch( Exception e ) 
			{				 
				Logger.error( this, e );
			}
		}
	}
	/**
	 * Performs replicas handling 
	 */
	private final void handle() 
	{
		while ( !eventsQueue.isEmpty() )
		{
			Logger.trace( this, "In Queue: " + eventsQueue.size() );
			
			// All queued markers are cleared at once, so several enqueueEvent calls made before a
			// pass collapse into one selection.
			eventsQueue.removeAllElements();
			
			try
			{
				selectReplicas();
				 
				 // The flag is reset after selection. A notification that arrives during
				 // selectReplicas is not seen as a restart, but its marker keeps the outer loop
				 // running for another pass.
				 isNotified = false;
				 
				 ReplicaInfo ri = null;

				 Enumeration ruidsIter = replicas.elements();
				 
				 while( ruidsIter.hasMoreElements() )
				 {
					 ri = (ReplicaInfo)ruidsIter.nextElement();
					 
					Logger.trace( this, 
							"HANDLE: " + ri.dump() );
					
					// A new notification abandons the current pass; its queued marker makes the
					// outer loop select again.
					if( isNotified )
					{
						Logger.trace( this, 
							"Restart handling due to new notification event" );
						
						break;
					}						
					 
					// The pass stops at the first replica whose DLST flag is false, leaving later
					// rows for a future event.
					if( !ri.getDlst() )
					{							
						Logger.trace( this, 
								"Stop handling due to new downloaded replica: " + ri );
						 
						break;
					}
					handleReplica( ri );
				 }
			}
			catch( Exception e ) 
			{
				Logger.error( this, e );
			}
		}
	}
	public byte getMaxWorkingThreads()
	{
		return 0;
	}
	public boolean setMaxWorkingThreads( byte count )
	{
		return false;
	}
	/**
	 * Filled by selectReplicas and read by handle, both on the manager thread.
	 */
	private Vector replicas =
		new java.util.Vector();
	
	private Vector eventsQueue = new java.util.Vector();
	
	private static int counter = 0;	
	
	private IReplicationService service = null;
	
	private Vector replicaHandlers = new java.util.Vector();
	
	/**
	 * Volatile because enqueueEvent callers write it while the manager thread reads it.
	 */
	private volatile boolean isNotified = false;
	
	private DbManager dbManager = null;
	
	private Vector statements = new Vector( 1 );
	
	private PreparedStatement updateStat = null;
	
	/**
	 * Completed by the constructor; selectReplicas copies it each pass so the prefix itself never
	 * grows.
	 */
	private StringBuffer sqlSpart = 
		new StringBuffer( IQueueManager.SQL_SELECT_ACTIVE_INRUID2 );
}
