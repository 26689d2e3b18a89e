/*
 * Pairs a replication service with an optional replica descriptor. Both constructors reject a null
 * service, and the second one also rejects a null ReplicaInfo.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;

/**
 *	Event carrying a replication service and, optionally, a ReplicaInfo.
 */
public class ReplicaEvent
	{
		public ReplicaEvent(final IReplicationService service)
			{
				RSErrMessage.throwNullPointerException(service);
				this.service = service;
			}

		public ReplicaEvent(final IReplicationService service, final ReplicaInfo ri)
		{
			RSErrMessage.throwNullPointerException(service);
			RSErrMessage.throwNullPointerException(ri);
			this.service = service;
			this.ri = ri;
		}

		public IReplicationService getService()
			{
				return service;
			}

		/**
		 * Returns null when the event was built with the service-only constructor.
		 */
		public ReplicaInfo getEvent()
			{
				return ri;
			}
		
		protected ReplicaInfo ri = null;
		protected IReplicationService service = null;
	}
