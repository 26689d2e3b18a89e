package com.belmemex.p2ptl.platform;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A single shared registry of PeerInformation keyed by peer name. Hashtable synchronizes each
 * call, but update() runs a get and a put as separate steps.
 */
public class KnownPeers
{
    private KnownPeers()
    {
    }

    public static KnownPeers getInstance()
    {
        return instance;
    }

    /**
     * attempts to find and return PeerInformation associated with a peerName.
     * returns null if no PeerInformation is found.
     * @param name
     * @return peer information
     */
    public PeerInformation get(String name)
    {
        TLErrMessage.throwNullPointerException(name);

        PeerInformation retObj = null;

        // Hashtable rejects null keys, which the check above rules out.
        Object possibleRet = knownPeers.get(name);
        if(possibleRet != null && possibleRet instanceof PeerInformation)
        {
            retObj = (PeerInformation) possibleRet;
            Logger.trace(this, new StringBuffer("PI's found: ").append(retObj.dump()).toString());
        }
        return retObj;
    }

    /**
     * adds the PeerInformation.
     * if the PeerInfo is already there, its value would be replaced.
     * If the PeerInfo is successfully added or replaced, a reference to the previous PeerInfo is returned.
     * returns null if its successfully added for the first time.
     * @param info
     * @return PeerInformation
     */
    public PeerInformation put(PeerInformation info)
    {   
        TLErrMessage.throwNullPointerException(info);
        // The name is the key, so a later entry with the same name replaces the earlier one.
        TLErrMessage.throwNullPointerException(info.getName());

        PeerInformation retObj = null;

        Object possibleRet = knownPeers.put(info.getName(), info);
        Logger.trace(this, new StringBuffer("ADDED NEW PI: ").append(info.dump()).toString());

        // Returns the replaced entry, or null for a new name.
        if(possibleRet != null && possibleRet instanceof PeerInformation)
        {
            retObj = (PeerInformation) possibleRet;
        }
        return retObj;
    }

    /**
     * updates a KnownPeer's PID.
     *
     * @param peerName
     * @param peerId
     */
    public void update(String peerName, String peerId)
    {
        PeerInformation pi = get(peerName);
        if (pi != null)
        {
            // The pid is replaced when unset or when a different non-null id arrives. A null
            // peerId never overwrites a known pid.
            if (pi.getPid() == null || (peerId != null && !pi.getPid().equals(peerId)))
            {
                pi.setPid(peerId);
            }
        }
        else
        {
            // new remote peer discovered.
            put(new PeerInformation(peerName, peerId));
        }
    }

    public StringBuffer dump()
    {
        StringBuffer retBuf = new StringBuffer(128);

        retBuf.append("KNOWN PEERS:\n");

        PeerInformation inf = null;
        // Hashtable enumeration order is unspecified, so peers appear in no fixed order.
        for(Enumeration enums = knownPeers.elements(); enums.hasMoreElements();)
        {
            inf = (PeerInformation) enums.nextElement();
            retBuf.append(inf.dump()).append('\n');
        }
        return retBuf;
    }

    private static KnownPeers instance = new KnownPeers();

    private Hashtable knownPeers = new Hashtable(10);
}
