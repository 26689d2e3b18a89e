package com.belmemex.p2ptl.presence;

import com.belmemex.p2ptl.domain.IDomain;

import java.util.HashMap;

/**
* <code>PresenceEvent</code> is used for transferring 
*	the presence specific data about the domain. Instances can be created 
* only from interior of the package, and listeners can only draw the data.
* 
* @see com.belmemex.p2ptl.presence.IPresenceHandler
*/
public class PresenceEvent {

	PresenceEvent(IDomain domain, HashMap data) {
		this.domain = domain;
		this.data = data;
	}

	/**
	* Returns domain corresponding to this presence event.
* @return the domain interface object.
	*/
	public IDomain getDomain() {
		return domain;
	}

	/**
	* Returns data about active peers in domain.
* @return a <code>HashMap</code> of values available for this presence event.
	*/
	public HashMap getData() {
		return data;
	}

	
	
	/**
	* Receives data about the domian activity.
	*/
	protected HashMap data = null;
	
	/**
	* A reference to the domain.
	*/
	protected IDomain domain = null;
	
}
