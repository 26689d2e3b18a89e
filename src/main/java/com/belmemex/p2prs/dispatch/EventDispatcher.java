/*
 * Routes replica and peer events from the replication service to its queue, replica and download
 * managers, picking the targets by the event's kind and direction. Each dispatch drops the event
 * when its peer does not report itself alive. The only state is the service reference, set once at
 * construction and cleared by destruct.
 */
package com.belmemex.p2prs.dispatch;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;

public final class EventDispatcher implements IDestructive {
	
	public static final EventDispatcher newEventDispatcher(
			IReplicationService replicaService ) {
		return new EventDispatcher( replicaService );
	}

	//------------------------ constructor & initialization ------------------------
	private EventDispatcher( IReplicationService replicaService ) {
		// Rejecting a null service here lets every dispatch method call service without checking
		// it.
		RSErrMessage.throwNullPointerException( replicaService );
		service = replicaService;
	}
	
	//------------------------ destructor ------------------------
	
	public void destruct() {
		service = null;
	}
	
	//------------------------ public ------------------------
	/**
	 * Dispatches event to QueueManager, or to ReplicaManager & DownloadManager
	 */
	public final void dispatchEvent( ReplicaInfo replica, boolean isOutbounded ) {
		RSErrMessage.throwNullPointerException( replica );
		Logger.trace( this, "{ dispatchEvent() of " + replica );
		if ( replica.getPeerInfo().isAlive() ) {
			// Outbound events go to the queue manager alone; inbound ones go to the replica
			// manager first, then the download manager.
			if ( isOutbounded )
				service.getQueueManager().enqueueEvent(replica);
			else {
				service.getReplicaManager().enqueueEvent( replica );
				service.getDownloadManager().enqueueEvent(replica);
			}
		}
		Logger.trace( this, "} dispatchEvent() of " + replica );
	}
	
	/**
	 * Dispatches event to DownloadManager & QueueManager
	 */
	public final void dispatchEvent( PeerInfo peer ) {
		Logger.trace( this, "{ dispatchEvent() of " + peer );
		RSErrMessage.throwNullPointerException( peer );
		if ( peer.isAlive() ) {
			// The peer is wrapped in a ReplicaInfo because the managers' enqueueEvent takes
			// replicas.
			ReplicaInfo info = ReplicaInfo.valueOf( peer );
			service.getQueueManager().enqueueEvent( info );
			service.getDownloadManager().enqueueEvent( info );
		}
		Logger.trace( this, "} dispatchEvent() of " + peer );
	}
	
	/**
	 * Dispatches event to ReplicaManager & DownloadDispatcher
	 */
	public final void dispatchEvent( ReplicaInfo info ) {
		Logger.trace( this, "{ dispatchEvent() of " + info );
		RSErrMessage.throwNullPointerException( info );
		if ( info.getPeerInfo().isAlive() ) {
			service.getReplicaManager().enqueueEvent( info );
			// Unlike the inbound overload, this one skips the download manager and feeds its
			// download dispatcher directly.
			service
				.getDownloadManager()
				.getDownloadDispatcher().enqueueEvent( info );
		} Logger.trace( this, "} dispatchEvent() of " + info );
	}
	
	
	//------------------------ private ------------------------
	private IReplicationService service = null;
};
