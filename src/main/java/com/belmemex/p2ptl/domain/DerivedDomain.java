package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DomainInfo;

import java.io.IOException;

import net.jxta.discovery.DiscoveryService;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * Derived domain { \see Domain.java }.<br>
 * This class provides abstract implementation of domain derived from another
 * domain.
 */
public class DerivedDomain extends Domain implements IRendezVousListener {

	/**
	 * Constructor.
	 * 
	 * By default derived domain is created from Primary Domain { \see
	 * PrimaryDomain.java }.
	 */
	public DerivedDomain() {
		// With no parent given, the domain is derived from the primary domain singleton.
		super(PrimaryDomain.getInstance());
	}

	/**
	 * Constructor.
	 * 
	 * @param parentDomain
	 *            - parent domain where derived domain can be found or it
	 *            doesn't exist. That then will be published.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - if (parentDomain == null ).
	 */
	public DerivedDomain(IDomain parentDomain) {
		super(parentDomain);
	}

	/**
	 * 
	 * Serialize.<br>
	 * Returns string representing peer group advertisement.
	 * 
	 * @return String - domain in string format.
	 * 
	 * @exception java.lang.IllegalStateException
	 *                - if domain is not joined yet. { \see
	 *                {@link #join(DomainInfo)} }.
	 */
	public String serialize() {
		if (isJoined == false) {
			TLErrMessage.throwIllegalStateException();
		}

		return peerGroup.getPeerGroupAdvertisement().toString();
	}

	/**
	 * 
	 * Creates or joins to existed derived domain.<br>
	 * If domain exists it will be joined, otherwise it will be created and
	 * published into authenticated peer group.
	 * 
	 * @param di
	 *            - domain info.
	 * 
	 * @exception javax.security.cert.CertificateException
	 *                - thrown if principal's certification has been failed.
	 * @exception java.security.cert.CertificateException
	 *                - thrown if certificate signing has been failed.
	 * @exception java.security.spec.InvalidKeySpecException
	 *                - thrown if signing's failed.
	 * @exception java.security.NoSuchAlgorithmException
	 *                - thrown if signing's failed.
	 * @exception java.io.IOException
	 *                - thrown if discovery has been failed.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - if ( (di == null) || (di.getName() == null) ||
	 *                (di.getPassword() == null) || (di.getPrincipal() == null)
	 *                ).
	 */
	public void join(DomainInfo di) throws Exception {
		// A repeated join only logs; the new domain info is ignored and not checked.
		if (isJoined) {
			Logger.warning(this, new StringBuffer("Already joined to: ").append(
					domainInfo.getName()).toString());
			return;
		}

		// Do it before using domain info.
		TLErrMessage.throwNullPointerException(di);
		TLErrMessage.throwNullPointerException(di.getName());
		TLErrMessage.throwNullPointerException(di.getPassword());
		TLErrMessage.throwNullPointerException(di.getPrincipal());

		// Assigned only after every check has passed, so bad input leaves domainInfo as it was.
		domainInfo = di;

		// Create domain group ID.
		PeerGroupID pgid = IDFactory.newPeerGroupID(domainInfo.getSeed());
		Logger.trace(this, new StringBuffer("DDID: ").append(pgid).toString());

		// Looks for the domain in the parent with a PEER discovery; the result is handed to
		// create().
		create(pgid, DiscoveryUtils.discover(pgid, parentDomain,
				DiscoveryService.PEER));

		// Join/create domain.
		isJoined = sign();

		RendezVousService rvs = parentDomain.getPeerGroup()
				.getRendezVousService();

		// If the parent is neither a rendezvous nor connected to one, this domain listens on the
		// parent. The next SUPER_CONNECT event then republishes its advertisement, and republish()
		// unregisters it again.
		if (rvs.isRendezVous() == false
				&& rvs.isConnectedToRendezVous() == false) {
			Logger.warning(this, new StringBuffer("Parent domain off-line: ")
					.append(parentDomain.getName()).toString());

			parentDomain.register(this);
		}

	}

	/**
	 * Joins domain with given advertisement.
	 * 
	 * @param pga
	 *            - domain advertisement.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - if ( (pga == null) || (pga.getDescription() == null) ).
	 */
	protected void join(PeerGroupAdvertisement pga) throws Exception {
		if (isJoined) {
			return;
		}

		TLErrMessage.throwNullPointerException(pga);

		TLErrMessage.throwNullPointerException(pga.getDescription());

		// The domain info is rebuilt from the advertisement's name and description, so the
		// description has to be non-null.
		super.domainInfo = getInfo(pga.getName(), pga.getDescription());

		// Join/create domain with publishing.
		create(null, pga);

		// isJoined takes whatever sign() returns; a false result lets a later join run again.
		isJoined = sign();

		RendezVousService rvs = parentDomain.getPeerGroup()
				.getRendezVousService();

		if (rvs.isRendezVous() == false
				&& rvs.isConnectedToRendezVous() == false) {
			Logger.warning(this, new StringBuffer("Parent domain off-line: ")
					.append(parentDomain.getName()).toString());

			parentDomain.register(this);
		}
	}

	/**
	 * Handle rendezvous event.
	 * 
	 * @param event
	 *            - rendezvous event.
	 * @see {{@link #handle(RendezVousEvent re)}}
	 */
	public void handle(RendezVousEvent event) {
		Logger.trace(this, new StringBuffer("Handle rendezvous event: ")
				.append(event).toString());

		// Only SUPER_CONNECT republishes; reconnect, disconnect and failed events are ignored.
		if (event.getStatus() != RendezVousEvent.SUPER_CONNECT) {
			return;
		}

		republish();
	}

	/**
	 * Domain advertisement republishing.
	 */
	private void republish() {
		Logger.trace(this, new StringBuffer(
				"{ republish() domain advertisement for: ").append(getName())
				.toString());

		TLErrMessage.throwNullPointerException(parentDomain);
		TLErrMessage.throwNullPointerException(parentDomain.getPeerGroup());

		try {
			if (null != parentDomain && null != parentDomain.getPeerGroup()) {
				DiscoveryService rds = parentDomain.getPeerGroup()
						.getDiscoveryService();

				// Lifetime of one year, expiration of two weeks.
				if (null != moduleImplAdv) {
					// 365 days = 31,536,000,000 ms of lifetime; 14 days = 1,209,600,000 ms of
					// expiration.
					rds.publish(moduleImplAdv, DiscoveryService.DEFAULT_LIFETIME, 1209600000L);

					rds.remotePublish(moduleImplAdv, 1209600000L);
				}

				PeerGroupAdvertisement pgadv = peerGroup
						.getPeerGroupAdvertisement();

				rds.publish(pgadv, DiscoveryService.DEFAULT_LIFETIME, 1209600000L);

				rds.remotePublish(pgadv, 1209600000L);

				// Unregistering happens only after both publishes succeed. After an IOException
				// the listener stays registered, so the next SUPER_CONNECT tries again.
				parentDomain.unregister(this);
			}
		} catch (IOException e) {
			Logger.error(this, e);
		}

		Logger.trace(this, new StringBuffer("} republish() of ").append(this)
				.toString());
	}

	/**
	 * 
	 * Destroyer.
	 */
	public void destruct() {
		// Stop receiving rendezvous events before the base class tears the domain down.
		if (null != parentDomain) {
			parentDomain.unregister(this);
		}

		super.destruct();
	}

}
