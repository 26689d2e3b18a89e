/*
 * Accepts network connections for a replication service on its own thread and hands each one to a
 * Subscriber, counting at most ten in use at once. The count drops when the thread pool reports
 * that a subscriber finished ready or with an exception. Progress routines are kept by filter
 * data, each wrapped in a ProgressRI whose ProgressInfo accumulates queued sizes and transferred
 * bytes. Registered IReplicaInfoHandler objects receive events from handle according to their type
 * bits. The constructor creates the network server and registers a default total routine; destruct
 * stops the accept loop, closes the server, destroys subscribers and logs the final totals.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.ThreadPoolEvent;
import com.belmemex.core.thread.pool.ThreadPoolListener;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.transport.INetServer;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2prs.utils.ThreadManager;
import com.belmemex.p2prs.utils.ThreadWorker;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class ReplicationServerImpl 
	extends ThreadManager 
	implements IReplicationServer
	, IDestructive
	, ThreadPoolListener
{
	ReplicationServerImpl( IReplicationService service ) 
		throws Exception
	{
		RSErrMessage.throwNullPointerException( service );
		
		Logger.trace( this,
				"CTOR within: " + service.getServiceId() );
		
		this.service = service;
		
		// The server is created for the service's domain, id, own peer info and TLS setting.
		server = service.getNetFactory().newServer( 
				service.getDomain(), 
				service.getServiceId(), 
				service.getPeerManager().getMyInfo(), 
				service.isTlsEnabled() );

		// The address is cached from the server's string form and returned by getAddress.
		address = server.toString();
		
		// Listening to the pool lets afterRunWorker give back subscriber slots.
		ThreadPool.getInstance()
						.addThreadPoolListener(this);
		
		// Logs the total upload progress until a caller registers its own total routine.
		register( new UploadProgressRoutine() );
	}
	
	/* (non-Javadoc)
	 * @see com.belmemex.p2ptl.destructive.IDestructive#destruct()
	 */
	public void destruct() 
	{
		Logger.trace( this, "{ DTOR" );
		
		try
		{
			// The flag is cleared before the server is closed, so the accept failure caused by the
			// close is not logged by run.
			keep_running = false;
			
			server.close();		
		}
		catch( Exception e ) 
		{			
			Logger.error( this, e );
		}
		
		// Leaves subscribers null, so setPriority and destructSubscribers must not be called after
		// destruct.
		destructSubscribers();
		
		super.destruct();
		
		ThreadPool.getInstance()
						.removeThreadPoolListener(this);
		
		ProgressRI pri = 
			(ProgressRI)progressRoutines.get( ProgressFilter.TOTAL_FILTER.getData() );
		
		if( pri != null )
		{
			ProgressInfo pi = pri.getProgressInfo();
			
			// RES is the size still outstanding; a total of 1000 with 600 transferred logs
			// 1000|600|400.
			long ts = pi.getTotalSize();
			long tbt = pi.getTotalBytesTransferred();
			
			Logger.trace( this, 
					"Total uploading results TS|TBT|RES: "
						+ ts + "|" + tbt + "|" + ( ts - tbt ) );
			
			Logger.trace( this,
					"TBCBE: "
						+ pi.getTotalSizeCausedByErrors() );
		}
		Logger.trace( this, "} DTOR" );
	}
	/* (non-Javadoc)
	 * @see com.belmemex.p2prs.utils.ThreadManager#start()
	 */
	public void start() 
	{
		Logger.trace( this, "{ start()" );
		
		// The thread name comes from a class-wide counter and the service id, e.g. "RSRV-2_S1".
		super.start( 
				new StringBuffer( "RSRV-" )
					.append( ++count ).append( "_" )
					.append( service.getServiceId() ).toString() );
		
		Logger.trace( this, "} start()" );
	}
	/**
	 * @see com.belmemex.p2prs.utils.ThreadManager#setPriority(int)
	 */
	public void setPriority( int priority )
	{
//	SUBSCRIBERS
		for( int i = 0; i < subscribers.size(); i++ )
		{
			// Each subscriber is treated as a ThreadWorker and adjusted before this accept thread
			// itself.
			ThreadWorker threadWorker = (ThreadWorker)
				subscribers.get( i );
			
			threadWorker.setPriority( priority );
		}
		super.setPriority( priority );
	}
	private void destructSubscribers()
	{
//	DESTRUCT OF SUBSCRIBERS
		for( int i = 0; i < subscribers.size(); i++ )
		{
			Subscriber subscriber = (Subscriber)
				subscribers.get( i );
			
			subscriber.destruct();
		}
		
		subscribers.clear();
		subscribers = null;
	}
	/* (non-Javadoc)
	 * @see com.belmemex.p2prs.server.IReplicationServer#getAddress()
	 */
	public String getAddress() 
	{
		return address;
	}
	
	public void run() 
	{
		Logger.trace( this, "{ run()" );
		
		INetClient client = null;
		
		// Set once the accept thread is running, before the first accept; isListening polls this
		// flag.
		is_listening = true;
		
		while( keep_running )
		{
			try
			{
				Logger.trace( this,
						"Ready for accepting within: " + service.getServiceId() );
				
				client = server.accept();

				Logger.trace( this,
						"New client connection's accepted" );
				
				// A client accepted after stop is not handed to a subscriber.
				if( keep_running )
				{
					try
					{
						LockService lockService =
							SystemRegistry.getLockService();
						Map arguments = new HashMap();
						
						arguments.put( "client", client );
						
						// Runs under the lock service keyed by the client's string. A client
						// that is not subscribed, on a lock conflict too, is closed.
						Boolean b = (Boolean) lockService.execute( arguments,
								new LockHandler() 
								{
									// Returns FALSE when ten subscribers are already counted;
									// otherwise it returns the result of the new subscriber's
									// subscribe call.
									public Object doSingleSynch( Map arguments )
											throws Exception 
									{
										INetClient client = (INetClient) arguments
												.get( "client" );
	
										Subscriber subscriber = getSubscriber();
										
										if( subscriber == null )
										{
											return Boolean.FALSE;
										}
										
										return subscriber.subscribe( client );
									}
	
								}, client.toString() );
						
						// On FALSE the client is closed here; on TRUE the subscriber owns the
						// connection.
						if( !b.booleanValue() )
						{
							StreamUtils.closeClient( client );
						}
					}
					catch( AllreadyInUseException e )
					{
						Logger.error( "SUBSCRIBER locked client: " + client, e );
						StreamUtils.closeClient( client );
					}
					catch( Exception e )
					{
						Logger.error( "subscriber " + client, e );
						StreamUtils.closeClient( client );
					}
				}
				
			}
			catch( Exception e )
			{
				// Errors are logged only while running, which hides the failure from the close in
				// destruct.
				if( keep_running )
				{
					Logger.error( this, e );
				}
			}
		}
		
		Logger.trace( this, "} run()" );
	}
	/**
	 * Waits until the server has started listening.
	 * 
	 * @throws InterruptedException
	 */
	public boolean isListening() 
		throws InterruptedException
	{
		// Once the flag is set this returns at once; before that it polls every TIMEOUT ms (2000).
		// It never returns false, and it only exits early by InterruptedException.
		if( is_listening )
			return is_listening;
		
		Logger.trace( this, "{ isListening()" );
		
		while( !is_listening )
		{
			Thread.sleep( TIMEOUT );
		}
		
		Logger.trace( this, "} isListening()" );

		return is_listening;

	}
	
	private Subscriber getSubscriber()
	{
		synchronized( lockObject )
		{
			// Guarded by lockObject together with the decrement in afterRunWorker. With ten slots
			// counted it returns null, and the client is then closed.
			if( countSubscribers < 10 )
			{
				countSubscribers++;
				
				Subscriber subscriber = new Subscriber(
						service, this );
				subscribers.add( subscriber );
				return subscriber;
			}
		}
		
		return null;
	}
	
	/**
	 * @param routine
	 * @return the replaced routine, or null
	 */
	public synchronized IProgressRoutine register( IProgressRoutine routine )
	{		
		RSErrMessage.throwNullPointerException( routine );
		
		IProgressRoutine prevRoutine = null;
		
		String type =
			routine.getFilter().getData();
		
		// The first routine for a filter creates its ProgressRI and seeds it from the queue. Two
		// queued replicas of 100 and 50 for "doc" add 150 to the "doc" total in two updates, each
		// calling the routine.
		if( !progressRoutines.containsKey( type ) )
		{
			ProgressRI pri = new ProgressRI( routine );
			progressRoutines.put( type, pri );
			
			String rp_type = null;
			
			boolean updateTotal = 
				type.equals( "__TOTAL_TYPE__" );
			
			// "__TOTAL_TYPE__" passes a null type to the queue query and sets updateTotal, so only
			// the total entry is seeded.
			if( !updateTotal ) 
			{
				rp_type = type;
			}

			List replicas = service.getQueueManager()
				.getReplicasSize( true, rp_type, null );
		
			Iterator iter = replicas.iterator();
			
			ReplicaInfo ri;
			
			while( iter.hasNext() )
			{
				ri = (ReplicaInfo)iter.next();
				
				updateProgressInfo( 
						type, ri.getSize(), 0, updateTotal );
				
				Logger.trace( this, 
						"OUTBOUND DATA SIZE IN QUEUE FOR TYPE|TS: "
							+ type + "|" + ri.getSize() );
			}
			return prevRoutine;
		}
		
		ProgressRI pri = (ProgressRI)
			progressRoutines.get( type );
		
		// For an existing filter only the routine is swapped; the ProgressInfo accumulated so far
		// is kept.
		prevRoutine = pri.getProgressRoutine();
		pri.setProgressRoutine( routine );
		
		Logger.trace( this,
				"Progress routine's replaced OLD|NEW: "
					+  prevRoutine + "|" + routine);
		
		return prevRoutine;
	}
	/**
	 * @param routine
	 * @return the removed routine, or null
	 */
	public synchronized IProgressRoutine unregister( IProgressRoutine routine )
	{
		RSErrMessage.throwNullPointerException( routine );

		// Removes by filter data whatever routine is registered there, so the returned routine may
		// differ from the argument.
		Object obj = progressRoutines.remove( 
				routine.getFilter().getData() );
		
		return obj == null ? null : ( (ProgressRI)obj ).getProgressRoutine();
	}
	public byte getMaxWorkingThreads()
	{
		return maxThreads;
	}
	public boolean setMaxWorkingThreads( byte count )
	{
		// Counts below 1 are refused and leave the limit unchanged.
		if( 1 > count )
		{
			return false;
		}
		
		maxThreads = count;
		
		return true;
	}
	
	/**
	 * @param handler
	 */
	public synchronized boolean register( IReplicaInfoHandler handler )
	{
		RSErrMessage.throwNullPointerException( handler );
		
		// Vector.add always returns true, so the same handler can be added twice and would then be
		// called twice.
		boolean added = handlers.add( handler );
		
		Logger.trace( this,
				"Registered handler: " + handler + "|"  + added );
		
		return added;
	}
	/**
	 * @param handler
	 */
	public synchronized boolean unregister( IReplicaInfoHandler handler )
	{
		RSErrMessage.throwNullPointerException( handler );
		
		boolean removed = handlers.remove( handler );
		
		Logger.trace( this,
				"Unregistered handler: " + handler + "|" + removed );
		
		return removed;
	}
	
	void handle( ReplicaInfo ri )
	{
		Logger.trace( this, "{ handle() " + ri );
		
		for( int i = 0; i < handlers.size(); i++ )
		{
			IReplicaInfoHandler handler = null;
			
			try
			{
				handler =
					(IReplicaInfoHandler)handlers.get( i );
				
				// The handler's type bits select events: bits 1 or 2 give an event carrying the
				// replica, and bit 4 gives a replica-less event only when the queue reports zero
				// active replicas. For example, st=5 can receive both.
				int st = handler.getSupportedTypes();
				
//	SIGNAL UPLOADED REPLICA
				if( ( 3 & st ) != 0 )
				{					
					Logger.trace( this,
							"Handle event, replica's uploaded: " 
								+ ri + " | " + handler );
					
					handler.handle( new ReplicaEvent(
							service, ri ) );
				}
				
//	SIGNAL UPLOADING COMPLETED
				if( ( st & 4 ) != 0 )
				{
					if( service.getQueueManager()
								.getActiveReplicasCount( null ) == 0 )
					{
						Logger.trace( this,
								"Handle event, nothing to upload: "
									+ handler );
						
						handler.handle( new ReplicaEvent( service ) );
					}
				}
			}
			catch( Exception e ) 
			{				 
				// One handler's failure is logged and the remaining handlers still run.
				Logger.error( this, e );
			}
		}
		
		Logger.trace( this, "} handle()" );
	}
	
	/**
	 * Default total routine that only logs total, transferred and remaining bytes; its update
	 * always returns 1.
	 */
	private final class UploadProgressRoutine
		implements IProgressRoutine
	{
		UploadProgressRoutine()
		{
			Logger.trace( this,
					"CTOR for UploadProgressRoutine()" );
		}
		/* (non-Javadoc)
		 * @see com.belmemex.p2prs.progress.IProgressRoutine#getFilter()
		 */
		public final ProgressFilter getFilter()
		{
			return ProgressFilter.TOTAL_FILTER;
		}
		/* (non-Javadoc)
		 * @see com.belmemex.p2prs.progress.IProgressRoutine#update(com.belmemex.p2prs.progress.ProgressInfo)
		 */
		public final int update( ProgressInfo pi ) 
		{
			long ts = pi.getTotalSize();
			long tbt = pi.getTotalBytesTransferred();
			
			Logger.trace( this, 
					"Total uploading progress TS|TBT|RES: "
						+ ts + "|" + tbt + "|" + ( ts - tbt ) );
			
			return 1;
		}
	}
	
	public void updateProgressInfo( 
			String rt, long ts, long tst, boolean updateTotal )
	{
		// With updateTotal, the "__TOTAL_TYPE__" entry is updated as well. The second branch skips
		// that key, so the total is never counted twice. For example, rt "doc" with ts 100 adds
		// 100 to both entries.
		if( updateTotal )
		{
			updateProgressInfo( (ProgressRI)progressRoutines.get( 
					"__TOTAL_TYPE__" ), ts, tst );
		}
		
		if( !rt.equals(
					"__TOTAL_TYPE__" ) )
		{
			updateProgressInfo( (ProgressRI)progressRoutines.get( rt ), ts, tst );
		}
	}
	
	private final void updateProgressInfo( 
			ProgressRI pri, long ts, long tst )
	{
		if( pri != null )
		{
			ProgressInfo pi = pri.getProgressInfo();

			// Zero deltas are skipped; when both are zero align is called instead. The routine is
			// notified on every call, and a missing entry is ignored.
			if( 0 != ts ) 
			{
				pi.updateTotalSize( ts );
			}
			
			if( 0 != tst ) 
			{
				pi.updateTotalBytesTransferred( tst );
			}
			
			if( 0 == ts && ts == tst ) 
			{
				pi.align();
			}

			pri.getProgressRoutine().update( pi );
		}
	}
	
	public void workerWillBeActivated(ThreadPoolEvent e) {
	}

	public void afterRunWorker(WorkerEvent e) {
		// Only Subscriber workers matter. A slot is freed only when the subscriber is ready or
		// holds an exception; otherwise it stays counted.
		if (e.getData() instanceof Subscriber) {
			synchronized(lockObject) {
				Subscriber sub = (Subscriber) e.getData();
				if (sub.isReady() || sub.getException() != null) {
					countSubscribers--;
				}
			}
		}
	}

	private String address = null;
	
	private INetServer server = null;
	
	private Vector handlers = new Vector();

	/**
	 * Keyed by filter data, with each value a ProgressRI.
	 */
	HashMap progressRoutines = new HashMap();
	
	private static int count = 0;
	
	private IReplicationService service = null;
	
	/**
	 * Volatile because destruct and the accept thread share it; the same holds for is_listening
	 * and isListening callers.
	 */
	private volatile boolean keep_running = true;
	
	private volatile boolean is_listening = false;
	
	private byte maxThreads = MAX_HANDLING_THREADS;
	
	private static final int MAX_HANDLING_THREADS = 100;

	public static final int DEFAULT_WORKING_THREADS = 1;
	
	private static final int THREAD_TIMEOUT = 30000;
	
	private Vector subscribers = new Vector( 1 );
	
	private Object lockObject = new Object();
	
	/**
	 * Guarded by lockObject; it is raised in getSubscriber and lowered in afterRunWorker.
	 */
	private int countSubscribers = 0;
	
	private final long TIMEOUT = 2000;
}
