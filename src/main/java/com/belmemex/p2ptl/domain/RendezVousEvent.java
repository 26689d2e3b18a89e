package com.belmemex.p2ptl.domain;

/**
 * RendezVousEvent class.<br>
 * Provides information about rendezvous state related to a domain where
 * rendezvous is working.
 */
public class RendezVousEvent {
	
	/**
	 * Package-private; created only inside the domain package.
	 */
	RendezVousEvent(IDomain domain, int event) {
		this.domain = domain;
		this.event = event;
	}

	/**
	 * Returns current rendezvous status.
	 * 
	 * @return int - rendezvous status.
	 */
	public int getStatus() {
		// One of the SUPER_* constants.
		return event; 
	}
	
	/**
	 * Returns a domain where event has been occurred.<br>
	 * 
	 * @return IDomain - related domain.
	 */
	public IDomain getDomain() {
		return domain;
	}
	
	/**
	 * The domain where the rendezvous state changed.
	 */
	protected IDomain	domain	= null;	


	protected int	event;

	/**
	 * Connect to super peer state.
	 */
	public static final int SUPER_CONNECT = 0x00;

	/**
	 * Reconnect to super peer state.
	 */
	public static final int SUPER_RECONNECT = 0x01;

	/**
	 * Super peer disconnected state.
	 */
	public static final int SUPER_DISCONNECT = 0x04;

	/**
	 * Super peer fail state.
	 */
	public static final int SUPER_FAILED = 0x05;

	/**
	 * Array of super conncetion events.
	 */
	public final static int[] SUPER_EVENTS = new int[] { SUPER_CONNECT,
			SUPER_FAILED, SUPER_DISCONNECT, SUPER_RECONNECT };
}
