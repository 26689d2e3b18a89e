package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.error.TLErrMessage;

/**
 * 
 * DomainState class.<br>
 * Keeps a state of a domain: enabled or disabled.
 */
public class DomainState implements IDomainStateListener, IDestructive {

	/**
	 * Holds the domain and stays registered with it until destruct() is called.
	 */
	public DomainState(IDomain domain) {
		TLErrMessage.throwNullPointerException(domain);

		this.domain = domain;

		// Register before reading the state, so a change made after this read still arrives
		// through handle().
		domain.register(this);

		isEnabled = domain.isEnabled();
	}

	/**
	 * Can be called more than once; clearing domain makes later calls do nothing.
	 */
	public void destruct() {
		if (null != domain) {
			domain.unregister(this);
			domain = null;
		}
	}

	/**
	 * Only warns when destruct() was never called, then unregisters anyway.
	 */
	protected void finalize() {
		if (null != domain) {
			Logger.warning(this, new StringBuffer(
					"Finalizer's called before destruct(), FIXIT of ").append(
					this).toString());
		}

		destruct();
	}

	/**
	 * Handle domain state.
	 * 
	 * @param event
	 *            - event of state changing.
	 * @see {{@link #handle(DomainStateEvent event)}}
	 */
	public void handle(DomainStateEvent event) {
		Logger.trace(this, new StringBuffer("Handle DSE: ").append(
				event.getState()).append(" of ").append(this).toString());

		// Any state other than ENABLED counts as disabled.
		isEnabled = (DomainStateEvent.ENABLED == event.getState());
	}

	/**
	 * 
	 * Gets state of a domain.
	 * 
	 * @return boolean - returns <code>true</code> if domain is enabled,
	 *         otherwise <code>false</code>.
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	protected IDomain domain = null;

	/**
	 * Written by handle() and read by isEnabled() without a lock; volatile makes the latest write
	 * visible.
	 */
	protected volatile boolean isEnabled = true;

}
