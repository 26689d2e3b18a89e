/*
 * Carries one discovered advertisement together with the domain it was found in; the
 * package-private constructor limits creation to the discovery package.
 */
package com.belmemex.p2ptl.discovery;

import com.belmemex.p2ptl.domain.IDomain;

import net.jxta.document.Advertisement;

//  //////////////////////////////////////////////////////////////////////////////
public class ResourceEvent 
{
//  //////////////////////////////////////////////////////////////////////////////
    ResourceEvent( IDomain domain, Advertisement adv )
    {
        this.domain = domain;
        this.advertisement = adv;
    }
    
    public IDomain getDomain()
    { return domain; }
    
    /**
     * Returns the advertisement itself, not an event object.
     */
    public Advertisement getEvent()
    { return advertisement; }
    
//  //////////////////////////////////////////////////////////////////////////////
    protected IDomain domain = null;
    protected Advertisement advertisement = null;
}
