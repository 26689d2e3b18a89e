/*
 * Holds one peer's name and its peer ID as strings. The name is fixed at construction, while the
 * PID can be replaced, as KnownPeers.update() does when a peer reappears with a different ID.
 */
package com.belmemex.p2ptl.platform;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

/**
 * Encapsulates a representation of a Peer.
 *
 */
public class PeerInformation
{
    /**
     * @param name peer name
     * @param pid peer PeerID
     */
    public PeerInformation(String name, String pid) {
        // Both values must be non-null here, but setPid() has no such check.
        TLErrMessage.throwNullPointerException(pid);
        TLErrMessage.throwNullPointerException(name);
        Logger.trace(this, new StringBuffer("NEW PI, NAME|PID: ").append(name)
                .append("|").append(pid).toString());
        this.name = name;
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public String getPid()
    {
        return pid;
    }

    public void setPid(String peerId)
    {
        this.pid = peerId;
    }

    public StringBuffer dump()
    {
        StringBuffer retBuf = new StringBuffer();
        retBuf.append("\tNAME: ").append(name).append('\n');
        retBuf.append("\tPID: ").append(pid).append('\n');
        return retBuf;
    }

    private String name = null;
    private String pid = null;
}
