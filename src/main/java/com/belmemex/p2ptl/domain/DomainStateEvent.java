package com.belmemex.p2ptl.domain;

/**
 * 
 * DomainStateEvent class
 * 
 */

public class DomainStateEvent {
	/**
	 * Package-private; events are created only inside the domain package.
	 */
	DomainStateEvent(IDomain domain, int event) {
		this.domain = domain;
		this.event = event;
	}

	/**
	 * Gets domain state.
	 * 
	 * @return int - domain state.
	 */
	public int getState() {
		return event;
	}

	/**
	 * 
	 * Gets domain the event relates to.
	 * 
	 * @return IDomain - domain the event relates to.
	 */
	public IDomain getDomain() {
		return domain;
	}

	/**
	 * Mutable, because PrimaryDomain.enable() reassigns it for each domain while reusing one
	 * event.
	 */
	protected IDomain domain = null;

	/**
	 * Holds ENABLED or DISABLED.
	 */
	protected int event;

	/**
	 * Enabled state constant.
	 */
	public final static int ENABLED = 0x01;

	/**
	 * Disable state constant.
	 */
	public final static int DISABLED = 0x00;

}
