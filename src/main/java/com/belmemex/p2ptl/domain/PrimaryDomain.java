package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DomainInfo;

import net.jxta.discovery.DiscoveryService;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;

/**
 * 
 * Primary domain.
 * 
 */

public final class PrimaryDomain extends Domain {

	/**
	 * Private; the only instance is the eagerly created one below.
	 */
	private PrimaryDomain() {
	}

	/**
	 * 
	 * Returns the instance of a Primary Domain instance.
	 * 
	 * @return PrimaryDomain - instance of a primary domain
	 */
	public static PrimaryDomain getInstance() {
		return instance;
	}

	/**
	 * 
	 * Joins primary domain.
	 * 
	 * @param pd
	 *            - Domain where to publish Primary Domain
	 * @exception java.lang.IllegalArgumentException
	 *                - if (pd == null).
	 */
	public void join(IDomain pd) throws Exception {
		// A repeated join returns at once and ignores pd.
		if (isJoined) {
			return;
		}

		TLErrMessage.throwNullPointerException(pd);

		// Name, principal, password and tag are constants, so every call passes the same values to
		// DomainInfo.
		char principal[] = { 'd', 'o', 'm', 'a', 'i', 'n', 's', 'r', 'o', 'o',
				't' };

		char password[] = { 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D', '_', 'P',
				'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

		domainInfo = new DomainInfo("Primary Domain", principal, password,
				"ACPD");

		parentDomain = pd;

		// Unlike a derived domain, the ID is built under the parent's peer group ID.
		PeerGroupID pgid = IDFactory.newPeerGroupID(parentDomain.getPeerGroup()
				.getPeerGroupID(), domainInfo.getSeed());

		Logger.trace(this, new StringBuffer("PDID: ").append(pgid).toString());

		// Discovery uses GROUP, whereas derived domains use PEER.
		create(pgid, DiscoveryUtils.discover(pgid, parentDomain,
				DiscoveryService.GROUP));

		isJoined = sign();
	}

	/**
	 * 
	 * Enables primary domain.
	 * 
	 * @param on_off
	 *            - state of Primary domain: enabled/disabled.
	 * @return boolean - return <code>true</code> if all domains enabled, else
	 *         <code>false</code>
	 */
	synchronized public boolean enable(boolean on_off) {
		int i = 0;

		Domain domain = null;

		DomainStateEvent dse = null;

		boolean isTurned = false;

		if (on_off) {
			// Enabling runs from first to last instance and connects each one to rendezvous before
			// notifying it. The single event object is reused with its domain reassigned, so
			// handlers must not keep it.
			for (dse = new DomainStateEvent(domain, DomainStateEvent.ENABLED); i < instances
					.size(); i++) {
				domain = (Domain) instances.get(i);

				dse.domain = domain;

				domain.connectToRendezVous();

				domain.stateEvent(dse);
			}
		} else {
			// Disabling runs from last to first and sends no connect.
			for (dse = new DomainStateEvent(domain, DomainStateEvent.DISABLED), i = instances
					.size() - 1; i >= 0; i--) {
				domain = (Domain) instances.get(i);

				dse.domain = domain;

				domain.stateEvent(dse);
			}

		}

		// Enabling reports true only if at least one instance was visited. Disabling leaves i at
		// -1, so it always reports true.
		if (on_off && i > 0 || !on_off && i < 0) {
			isTurned = true;
		}

		return isTurned;
	}

	private static PrimaryDomain instance = new PrimaryDomain();

}
