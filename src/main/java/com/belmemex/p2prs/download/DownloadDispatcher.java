package com.belmemex.p2prs.download;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class DownloadDispatcher cares "Does-I-Have Replica query/response"
 * messages processing. The primary aim is to synchronize (promote)
 * heavy replicas between peers.
 * 
 */
final class DownloadDispatcher
	implements IDownloadDispatcher, IQueryHandler, IDestructive {
	/**
	 * Creates a DownloadDispatcher instance bound
	 * to the ReplicationService.
	 * 
	 * @param ReplicationService instance
	 */
	DownloadDispatcher( IReplicationService service ) {
		// A null service is rejected here, before the trace reads its id.
		RSErrMessage.throwNullPointerException( service );
		Logger.
			trace( this, "CTOR within: " + service.getServiceId() );
		this.service = service;
	}
	
	//------------------------ init & destruct------------------------
	
	/** Initialize DownloadDispatcher. */
	private final void init() {
		Logger.trace( this, "{ init()" );
		try {
			// If the query endpoint cannot be built, canBeEnabled goes false too. enableDynamics
			// then never retries init(), and handle and enqueueEvent stay no-ops.
			query = new QueryResponse(	service.getServiceId(),
										service.getDomain(),
										this,
										false );
			query.enableCallback( true );
		} catch( Exception e ) {
			canBeEnabled = isEnabled = false;
			Logger.error( this, e );
			return;
		}
		// The lists and myInfo exist only after the query endpoint succeeds; isInitialized marks
		// that.
		lrla = new Vector( 5 );
		rrla = new Vector( 5 );
		myInfo = this.service.getPeerManager().getMyInfo();
		isInitialized = true;
		Logger.trace( this, "} init()" );
	}
	
	/** Destruct & clean DownloadDispatcher. */
	public void destruct() {
		Logger.trace( this, "{ DTOR" );
		// Only an initialized instance is torn down. Clearing isInitialized makes later calls do
		// nothing, including the one from finalize().
		if ( isInitialized ) {
			query.destruct();
			lrla.clear();
			rrla.clear();
			isInitialized = false;
		} Logger.trace( this, "} DTOR" );
	}
	protected void finalize() throws Throwable {
		if ( isInitialized )
			Logger.warning( this,
					"Finalizer's called before destruct(), FIXIT of " + this );
		destruct();
		super.finalize();
	}
	
	//------------------------ interface IDownloadDispatcher ----------------------------
	/**
	 * Checks whether or not a replica is heavy or its maker is unavailable.
	 * If so, "Looking-Replica" thing is born and a Does-I-Have query is sent,
	 * unless the heavy replica can be downloaded directly.
	 */
	public boolean handle( ReplicaInfo replica ) throws InterruptedException, Exception {
		// isDeleted is never set, so this always returns false.
		boolean isDeleted = false;
		// Heavy means strictly larger than heavyFileSize. With the default 524288, a replica of
		// exactly 524288 bytes is not heavy.
		boolean isHeavy = replica.getSize() > heavyFileSize;
		boolean isOnline = replica.getPeerInfo().isAvailable();
		// Checked before touching lrla, which is null until init() runs.
		if ( !isEnabled ) return isDeleted;
		// Only heavy replicas, or ones whose maker is unavailable, are tracked in lrla, matched by
		// ruid.
		if ( isHeavy || !isOnline ) {
			Logger.trace( this, "{ Replica is dispatching: " +
					replica + "|" + this );
			LookingReplica duplicate = exists( replica, lrla );
			boolean isProcess = true;
			if ( null == duplicate ) {
				duplicate = new LookingReplica( replica );
				isProcess = add( duplicate, lrla );
				// A heavy replica from an online maker that can be fetched directly is marked
				// downloading, and no query goes out.
				if ( isHeavy && isOnline ) {
					if ( canDownloadHeavy( replica ) ) {
						// I'm going to download this thing.
						duplicate.status = LookingReplica.ST_DOWNLOADING;
						isProcess = false;
					}
				} if ( isProcess ) {
					// Does-I-Have query is needed.
					synchronized( this ) {
						// makeQuery and sendQuery share one QueryResponse, so the pair is locked
						// to keep another thread from swapping the payload before it is sent.
						query.makeQuery( makeQuery(MSG_DOUHAVE, duplicate));
						query.sendQuery( null );
					}
				}
			} else {
				// A heavy replica not being downloaded is queried again
				// only once QUERY_STEP has passed since the last step.
				if ( isHeavy && duplicate.status != LookingReplica.ST_DOWNLOADING ) {
					long delta = ReplicaInfo.getCurrentTime().getTimeInMillis()
								- duplicate.lstm;
					// QUERY_STEP is 600000 ms, ten minutes. An entry whose lstm is t is re-queried
					// by a call at t+10 min but not at t+5 min. Non-heavy entries (offline maker)
					// are re-queried on every call.
					if ( delta < LookingReplica.QUERY_STEP ) isProcess = false;
				} if ( isProcess ) {
					// Does-I-Have query is needed.
					duplicate.lstm = ReplicaInfo.getCurrentTime().getTimeInMillis();
					synchronized( this ) {
						query.makeQuery( makeQuery(MSG_DOUHAVE, duplicate));
						query.sendQuery( null );
					}
				}
			} Logger.trace( this, "} Replica's dispatched of " + this );
		} return isDeleted;
	}

	private final boolean canDownloadHeavy( ReplicaInfo replica ) {
		IPeerManager peerManager = service.getPeerManager();
		// A maker on the same network as this peer allows a direct download.
		boolean can = peerManager.equalNetworks( replica.getPeerInfo() );
		if ( can ) return can;
		long delta = 0L;
		PeerInfo pi = null;
		// Otherwise only when no known peer has a larger total time than this one.
		can = true;
		Enumeration peers = peerManager.getKnownPeers().elements();
		while ( peers.hasMoreElements() ) {
			pi = (PeerInfo)peers.nextElement();
			delta = peerManager.compareTotalTime( pi );
			if ( delta < 0L ) {
				can = false;
				break;
			}
		}
		return can;
	}
	
	/**
	 * Is called after Inbound Replica event is processed at
	 * ReplicaManager & QueueManager, so "Looking-Replica"
	 * thing is removed. If queue upload process of a replica
	 * is completed DownloadDispatcher tells everyone that
	 * I-Have thing is risen.
	 */
	public void enqueueEvent( ReplicaInfo event ) {
		// Returns before touching the lists, which are null until init().
		if ( !isEnabled ) return;
		try {
			RSErrMessage.throwIllegalStateException( lrla );
			RSErrMessage.throwIllegalStateException( rrla );
			Logger.trace( this, "Event's enqueued about: " + event );
			if ( !lrla.isEmpty() ) {
				LookingReplica lookingReplica =
					exists( event, lrla );
				// I-Have is announced only for heavy replicas this peer was looking for. The lrla
				// entry is removed below either way, since the event means the replica arrived.
				if ( null != lookingReplica
					&& lookingReplica.replicaInfo.getSize() 
							> heavyFileSize ) {
					// I-Have query is needed.
					synchronized( this ) {
						query
							.makeQuery( makeQuery(MSG_IHAVELR, lookingReplica ));
						query.sendQuery( null );
					}
				}
				remove( event, lrla );
			} if ( !rrla.isEmpty() ) {
				LookingReplica rLookingReplica = exists( event, rrla );
				if ( null != rLookingReplica) {
					// Response I-Have is sent as it's made from
					// queue manager. First of all we have to be sure 
					// its upload has already been finished.
					// Is should be done before sending a query.
					// otherwise remote point can reach the moment when
					// Drop message has been received, but replica
					// metadata still hasn't been uploaded. 
					synchronized( this ) {
						query.makeQuery( makeQuery(MSG_IHAVELR, rLookingReplica) );
						PeerInfo pi = null;
						Vector peers = rLookingReplica.peers;
						// Each requester recorded in rrla gets the reply at its own address. One
						// failing send is logged and the rest still go out.
						for ( int i = 0; i < peers.size(); ++i ) {
							try {
								pi = (PeerInfo)peers.get(i);
								query.sendQuery( pi.getAddress() );
							} catch( Exception e ) {
								Logger.error( this, e );
							}
						}
					}
					// The requesters have their reply, so the entry is dropped.
					remove( event, rrla );
				}
			}
		} catch( Exception e ) {
			Logger.error( this, e );
		}
	}
	
	//------------------------ interface IQueryHandler -----------------------------------
	
	/**
	 * Handles Does-I-Have and I-Have query response.
	 * @see com.belmemex.p2ptl.query.IQueryHandler.handle
	 */
	public void processQuery(QueryEvent event, OutputStream response) {
		Logger.trace( this, "{ processQuery() of " + this );
		HashMap hashMap = parseQueryResponse( event.getQuery() );
		// Input over BUFF_SIZE, with an odd token count, or lacking numeric RUID, MAKER and OWNER
		// values is ignored, so parseHashMap below cannot hit a NumberFormatException.
		if ( null == hashMap || !hasCodeFields( hashMap ) ) {
			Logger.warning(this, "Unrecognized query of " + this);
			return;
		} boolean isNotIntersting = false;
		ReplicaInfo message = parseHashMap( hashMap );
		// When this peer is looking for the same replica, it neither answers nor records the
		// requester.
		LookingReplica lookingReplica = exists( message, lrla );
		if ( null != lookingReplica ) {
			// Do-I-Have is looking for the same replica
			Logger.trace( this, "There is missing replica too: "
					+ message );
			return;
		}
		ReplicaInfo replicInfo =
			service.getQueueManager().selectReplica(message.hash());
		if ( null != replicInfo
			&& replicInfo.getDlst() ) {
			// I have a replica being requested for.
			Logger.trace( this, "Great, there is a " +
		 			"requested replica: " + replicInfo );
			makeResponse(MSG_DOUHAVE, replicInfo, response);
			isNotIntersting = true;
		} if ( !isNotIntersting ) {
			// I have no a replica has been requested
			// It's interesting
			updateLookingReplica(hashMap, message, rrla);
		}
		Logger.trace( this, "} processQuery() of " + this );
	}

	/**
	 * @see com.belmemex.p2ptl.query.IQueryHandler.processResponse:
	 *		DownloadDispatcher expects here Do-I-Have response about
	 *		a heavy missing replica.
	 */
	public void processResponse( QueryEvent queryEvent ) {
		Logger.trace( this, "{ processResponse() of " + this );
		HashMap hashMap = parseQueryResponse( queryEvent.getQuery() );
		if ( null != hashMap && !hashMap.containsKey( MSG_DOUHAVE ) ) {
			hashMap.containsKey( MSG_IHAVELR );
		} Logger.trace( this, "} processResponse() of " + this );
	}

//--------------------------configuration -----------------------------------
	public int getHeavyDataSize() { return heavyFileSize; }
	public void setHeavyDataSize( int size ) { heavyFileSize = size; }
	public boolean isEnabled() { return isEnabled; }
	/**
	 * init() runs on the first enable only, and only while canBeEnabled. Disabling keeps the lists
	 * and the query endpoint.
	 */
	public void enableDynamics( boolean isEnabled ) {
		if ( canBeEnabled ) {
			if ( !isInitialized && isEnabled ) init();
			this.isEnabled = isEnabled && canBeEnabled; 
		}
	}
	
	//------------------ ProcessQuery & ProcessResponse utils --------------------
	private LookingReplica exists( ReplicaInfo replicaInfo, Vector vector ) {
		LookingReplica lr = null;
		// Holding the vector's own lock keeps a removal on another thread from shrinking it mid-scan.
		synchronized( vector ) {
			for ( int i = 0; i < vector.size(); i++ ) {
				lr = (LookingReplica)vector.get(i);
				// Entries are matched by ruid only; the maker is not compared.
				if ( lr.replicaInfo.getRuid() == replicaInfo.getRuid() )
					return lr;
			}
		} return null;
	}
	private final boolean remove( ReplicaInfo replicaInfo, Vector vector ) {
		synchronized( this ) {
			LookingReplica lookingReplica = null;
			for ( int i = 0; i < vector.size(); i++ ) {
				lookingReplica = (LookingReplica)vector.get(i);
				if ( lookingReplica.replicaInfo.getRuid()
					== replicaInfo.getRuid() ) {
					vector.remove( i );
					return true;
				}
			} 
		} return false;
	}
	private final boolean add( LookingReplica lookingReplica, Vector vector ) {
		// Adds and removals lock on this, the same monitor that guards query sending.
		synchronized ( this ) {
			return vector.add(lookingReplica);
		}
	}
	private final byte [] makeQuery( String for_message,
							LookingReplica generator ) {
		StringBuffer query = new StringBuffer( 128 );
		long curTime = ReplicaInfo.
						getCurrentTime().getTimeInMillis();
		// this
		query.append( MSG_CMD ).append( FD_CHAR ).append( for_message );
		query.append( FD_CHAR ).append( QR_CTM_TAG ).append( FD_CHAR ).append( curTime );
		query	.append( FD_CHAR ).append( REPLICA_SLTM_TAG )
				.append( FD_CHAR )
				.append( generator.ictm );
		// replica
		query.
			append( FD_CHAR ).append( REPLICA_RUID_TAG ).
			append( FD_CHAR ).
			append( generator.replicaInfo.getRuid() );
		// peer
		query.	append( FD_CHAR ).append( MSG_OWNER_CODE_TAG ).
		append( FD_CHAR ).append( myInfo.getCode() );
		// maker
		query.
			append( FD_CHAR ).append( REPLICA_MAKER_CODE_TAG ).
			append( FD_CHAR ).
			append( generator.replicaInfo.getMakerCode() );
		Logger.trace( this, "Query's made: " + query );
		// getBytes() uses the platform default charset, as does baos.toString() in
		// parseQueryResponse, so both peers must share it.
		return query.toString().getBytes();
	}
	private final void makeResponse( String for_message,
									ReplicaInfo info, OutputStream os ) {
		StringBuffer response = new StringBuffer( 128 );
		response.append( MSG_CMD ).append( FD_CHAR ).append( for_message );
		long curTime = ReplicaInfo.
						getCurrentTime().getTimeInMillis();
		response.append( FD_CHAR ).append( QR_CTM_TAG ).append( FD_CHAR ).append( curTime );
		response.
			append( FD_CHAR ).append( REPLICA_RUID_TAG ).
			append( FD_CHAR ).append( info.getRuid() );
		response.	append( FD_CHAR ).append( MSG_OWNER_CODE_TAG ).
			append( FD_CHAR ).append( myInfo.getCode() );
		response.	append( FD_CHAR ).append( REPLICA_MAKER_CODE_TAG ).
			append( FD_CHAR ).append( info.getMakerCode() );
		try {
			os.write( response.toString().getBytes() );
		} catch( IOException ioe ) {
			Logger.error( this, ioe );
		} Logger.trace( this, "Response's made: " + response );
	}
	private final HashMap parseQueryResponse( InputStream is ) {
		String strQuery = null;
		HashMap hashMap = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream( BUFF_SIZE );
  		try {
			int n = -1;
			byte [] buff = new byte[ BUFF_SIZE ];
			while ( ( n = is.read(buff) ) != -1 ) {
				// The whole message is capped at BUFF_SIZE, 4096 bytes; one byte more and null is
				// returned.
				if ( baos.size() + n > BUFF_SIZE ) {
					is.close();
					Logger.warning(this,
							"Query or Response data exceeds " + BUFF_SIZE + " bytes");
					return hashMap;
				}
				baos.write(buff, 0, n);
			} is.close();
			strQuery = baos.toString();
			Logger.trace(this, "Parse QueryResponse: " + strQuery);
			// Tokens pair up as key;value, so "RUID;7;MAKER;3" gives {RUID=7, MAKER=3}. split
			// drops trailing empty tokens, so "A;1;B;" leaves three and is rejected. A repeated
			// key keeps its last value.
			String [] data = strQuery.split( ";" );
			if ( data.length % 2 != 0 ) {
				Logger.warning(this,
						"Query or Response data is in unknown format: " + strQuery);
				return hashMap;
			} hashMap = new HashMap( data.length / 2 );
			for ( int i = 0; i < data.length; i += 2 ) {
				hashMap.put( data[ i ], data[ i + 1 ] );
			}
  		} catch( Exception e ) { Logger.error( this, e ); StreamUtils.closeInputStream( is ); }
  		return hashMap;
	}
	private final boolean hasCodeFields( HashMap hashMap ) {
		// These three must be present and parse as long, since parseHashMap and
		// updateLookingReplica parse them unchecked.
		String [] tags = { REPLICA_RUID_TAG, REPLICA_MAKER_CODE_TAG, MSG_OWNER_CODE_TAG };
		for ( int i = 0; i < tags.length; ++i ) {
			Object value = hashMap.get( tags[ i ] );
			if ( !( value instanceof String ) ) return false;
			try { Long.parseLong( (String)value ); }
			catch( NumberFormatException e ) { return false; }
		} return true;
	}
	private final ReplicaInfo parseHashMap( HashMap hashMap ) {
		long ruid = Long.valueOf((String)hashMap.get(REPLICA_RUID_TAG)).
						longValue();
		ReplicaInfo replicaInfo = ReplicaInfo.valueOf( ruid );
		long makerCode = Long.
							valueOf((String)hashMap.get(REPLICA_MAKER_CODE_TAG)).
							longValue();
		// The maker code becomes the replica's PeerInfo; the OWNER code is read separately by
		// updateLookingReplica.
		replicaInfo.setPeerInfo( PeerInfo.valueOf(makerCode) );
		Logger.trace( this, "Parse HashMap: " + replicaInfo );
		return replicaInfo;
	}
	private final boolean updateLookingReplica( HashMap hashMap,
					ReplicaInfo replicaInfo, Vector vector ) {
		// there is something to be added
		long ownerCode = Long.valueOf( (String)hashMap.get(MSG_OWNER_CODE_TAG) ).
							longValue();
		// OWNER is the sending peer's code, as makeQuery writes it.
		PeerInfo anotherPeer = service.getPeerManager().getInfo( ownerCode );
		LookingReplica lookingReplica = exists( replicaInfo, vector );
		// Let's define whether or not there is a replica , if not create that.
		if ( null == lookingReplica ) {
			lookingReplica = new LookingReplica( replicaInfo );
			add( lookingReplica, vector );
		} else {
			// lets check whether or not the anotherPeer is in the peers list
			PeerInfo pi = null;
			// A peer already listed for this replica is not added twice; false reports that
			// nothing changed.
			for ( int i = 0; i < lookingReplica.peers.size(); ++i ) {
				pi = (PeerInfo)lookingReplica.peers.get( i );
				if ( pi.getCode() == anotherPeer.getCode() ) {
					// another peer is found, it means we have been processing this one.
					return false;
				}
			}
		} lookingReplica.peers.add( anotherPeer ); return true;
	}
	
	
	/**
	 * Keeps and represents a replica was looking for all attached peers.
	 */
	private final class LookingReplica {
		
		/**
		 * Constructs a LookingReplica for the replica specified by the ReplicaInfo.
		 */
		LookingReplica( ReplicaInfo replicaInfo ) {
			RSErrMessage.throwNullPointerException( replicaInfo );
			this.replicaInfo = replicaInfo;
			peers = new Vector(1);
			// ictm is sent as RSLTM in every query. lstm starts equal to it and is what handle()
			// measures QUERY_STEP against.
			ictm = replicaInfo.getCurrentTime().getTimeInMillis();
			lstm = this.ictm;
		}
		
		/**
		 * ST_DOWNLOADING is set by handle() when a direct download replaces the query.
		 */
		private volatile byte status = ST_PROCESSING;
		
		/** Does-I-have ReplicaInfo */
		private volatile ReplicaInfo replicaInfo = null;
		
		/** Do-I-have OWNERs */
		private volatile Vector peers = null;
		
		/** Initial cteation time */
		private volatile long ictm = 0L;
		
		/** Last step time */
		private volatile long lstm = 0L;
		
		private static final byte ST_PROCESSING = 1;
		private static final byte ST_DOWNLOADING = 5;
		
		// 10 min
		private static final int QUERY_STEP = 600000;
	};
	
	private	static final int HEAVY_FILE_SIZE = 1024 * 512;
	// Message tags
	private	static final String MSG_CMD = "CMD";
	private	static final String MSG_DOUHAVE = "DOUHAVE";
	private	static final String MSG_IHAVELR = "IHAVELR";
	// Fields set
	private static final String MSG_OWNER_CODE_TAG = "OWNER";
	private static final String REPLICA_RUID_TAG = "RUID";
	private static final String REPLICA_MAKER_CODE_TAG = "MAKER";
	private static final String REPLICA_SLTM_TAG = "RSLTM";
	private static final String QR_CTM_TAG = "QRCTM";
	
	private static final int BUFF_SIZE = 4096;
	/**
	 * Must match the ";" that parseQueryResponse splits on.
	 */
	private static final char FD_CHAR = ';';
	
	// the ReplicaService
	protected IReplicationService service = null;
	
	// PeerInfo of me
	protected PeerInfo myInfo = null;
	
	protected QueryResponse query = null;
	
	/** list of looking replicas */
	protected Vector lrla = null;
	/** list of responsed replicas */
	protected Vector rrla = null;
	
	/**
	 * Volatile because handle() reads it while setHeavyDataSize may be called from another thread.
	 */
	protected volatile int heavyFileSize = HEAVY_FILE_SIZE;
	protected volatile boolean isEnabled = false;
	
	protected boolean canBeEnabled = true;
	protected boolean isInitialized = false;
};
