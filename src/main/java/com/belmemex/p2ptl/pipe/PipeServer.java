/*
 * Creates or reuses a pipe advertisement named by a hash of the service name and the peer group
 * name, publishes it locally and remotely, and opens an input pipe whose incoming messages are
 * passed to the supplied IMessageParser. If the domain has no rendezvous connection yet, the
 * server registers itself as a rendezvous listener, and handle() republishes the advertisement
 * once a SUPER_CONNECT event arrives. The domain, input pipe, pipe service and parser fields are
 * set in create() and cleared together by destruct(), which finalize() also calls.
 */
package com.belmemex.p2ptl.pipe;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.IOException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.endpoint.Message;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.PipeID;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;

public final class PipeServer implements PipeMsgListener, IRendezVousListener, IDestructive {

    /**
     * srvType is the pipe type written into a new advertisement, such as UNICAST_TYPE or
     * UNICAST_SECURE_TYPE.
     */
    public PipeServer(IDomain domain, String srvName, String srvType, IMessageParser parser) throws IOException {

        create(domain, srvName, srvType, parser);
    }

    public PipeServer(IDomain domain, String srvName, IMessageParser parser) throws IOException {

        // Defaults to a propagate pipe, which gets a name-derived ID in create().
        create(domain, srvName, "JxtaPropagate", parser);
    }

    private void create(IDomain domain, String srvName, String srvType,
                        IMessageParser messageParser) throws IOException {

        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(srvName);
        TLErrMessage.throwNullPointerException(srvType);
        TLErrMessage.throwNullPointerException(messageParser);

        this.domain = domain;
        parser = messageParser;

        pipeSvc = this.domain.getPeerGroup().getPipeService();

        String pipeName = buildServerName(this.domain, srvName);

        // An advertisement already known for this name is reused as found, so its pipe ID and type
        // are kept and srvType is not applied.
        PipeAdvertisement pipeAdv = DiscoveryUtils.discoverPipe(pipeName,
                                                                this.domain);
        if (pipeAdv == null) {
            pipeAdv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(PipeAdvertisement.
                    getAdvertisementType());
            PipeID pipeID = null;
            // For propagate pipes the ID is derived from the group ID and the name bytes, so every
            // peer creating the same server name in the same group gets the same PipeID; any other
            // type gets a fresh ID from the group ID alone.
            if (srvType.equals("JxtaPropagate")) {
                pipeID = newPropagationPipeID(this.domain, pipeName.getBytes());
            } else {
                pipeID = IDFactory.newPipeID(this.domain.getPeerGroup().getPeerGroupID());
            }

            pipeAdv.setPipeID(pipeID);
            pipeAdv.setName(pipeName);
            pipeAdv.setType(srvType);
        }
        // A failed local publish is only logged, so the remote publish and pipe creation still go
        // ahead.
        try {
            this.domain.getPeerGroup().getDiscoveryService().publish(pipeAdv);
        } catch (IOException e) {
            Logger.error(this, e);
        }
        this.domain.getPeerGroup().getDiscoveryService().remotePublish(pipeAdv);

        // Created before registering, so a failure leaves no listener behind and handle() always
        // finds the pipe. Parser and domain are already set for pipeMsgEvent.
        pipeIn = pipeSvc.createInputPipe(pipeAdv, this);

        // Offline, the remote publish may not reach other peers, so this server stays registered
        // until handle() republishes.
        if (!this.domain.isConnectedToRendezVous()) {
            Logger.warning(this,
                           new StringBuffer("ADV's published off-line within: ").append(this.domain.getName()).
                    toString());
            Logger.normal(this, new StringBuffer("Republishing's enqueued for: ").append(pipeName).toString());
            this.domain.register(this);
        }
    }

    public void destruct() {
        try {
            // The domain null check makes repeated calls no-ops; exceptions are logged rather than
            // thrown so finalize() can still reach super.finalize().
            if (domain != null) {
                domain.unregister(this);

                if (pipeIn != null)
                    pipeIn.close();

                pipeIn = null;

                domain = null;
                parser = null;
                pipeSvc = null;
            }
        } catch (Exception e) {
            Logger.warning("destruct()", e);
        }
    }

    /*-----------------------------------------------------------------*
     * protected stuff                                                 *
     *-----------------------------------------------------------------*/
    protected void finalize() throws Throwable {
        // domain is only non-null while destruct() has not yet run.
        if (domain != null)
            Logger.warning(this, new StringBuffer("Finalizer's called before destruct(), FIXIT of ").append(this).
                    toString());
        destruct();
        super.finalize();
    }

    /*-----------------------------------------------------------------*
     * private stuff                                                   *
     *-----------------------------------------------------------------*/
    private static PipeID newPropagationPipeID(IDomain domain, byte[] seed) {
        // Peer Group ID
        PeerGroupID peerGroupID = domain.getPeerGroup().getPeerGroupID();

        // Generate ID
        PipeID pipeID = IDFactory.newPipeID(peerGroupID, seed);

        // Return
        return pipeID;
    }

    /**
     * The service name and group name are concatenated before hashing, for example "chat" and
     * "NetGroup" give "chatNetGroup", which is MD5-hashed and turned into text by toHexString.
     * PipeClient calls this too, so both sides derive the same pipe name from the same inputs.
     */
    static String buildServerName(IDomain domain, String srvName) {
        StringBuffer name = new StringBuffer(srvName);
        name.append(domain.getPeerGroup().getPeerGroupName());
        String serverName = SecurityUtils.toHexString(SecurityUtils.md5Hash(name.toString().getBytes()));
        Logger.trace(PipeServer.class, new StringBuffer("Pipe name's built: ").append(serverName).toString());
        return serverName;
    }

    /**
     * Called by JXTA for each message on the input pipe; null or empty messages are dropped, and
     * parser exceptions are logged instead of being passed back to the pipe.
     */
    public void pipeMsgEvent(PipeMsgEvent event) {
        try {
            Message msg = event.getMessage();
            if (msg == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
			Message.ElementIterator iter = msg.getMessageElements();
            if (!iter.hasNext()) {
                return;
            }
            parser.parse(msg);
        } catch (Exception e) {
            Logger.error(this, e);
        }
    }

    /**
     * Other statuses are ignored; unregistering after the first SUPER_CONNECT means the
     * advertisement is republished only once.
     */
    public void handle(RendezVousEvent event) {
        if (event.getStatus() == RendezVousEvent.SUPER_CONNECT) {
            domain.getPeerGroup().getDiscoveryService().remotePublish(pipeIn.getAdvertisement());
            domain.unregister(this);
            Logger.normal(this,
                          new StringBuffer("ADV's republished for: ").append(pipeIn.getAdvertisement().getName()).
                    toString());
        }
    }

    /*-----------------------------------------------------------------*
     * Instance Fields                                                 *
     *-----------------------------------------------------------------*/
    /**
     * The domain of this server
     */
    private IDomain domain = null;
    /**
     * The pipe of this server
     */
    private InputPipe pipeIn = null;
    /**
     * A PipeService for creating Pipes
     */
    private PipeService pipeSvc = null;
    /**
     * A message parser for the pipe events
     */
    private IMessageParser parser = null;

    /*-----------------------------------------------------------------*
     * Constants                                                       *
     *-----------------------------------------------------------------*/
    public final static String UNICAST_TYPE = "JxtaUnicast";
    public final static String UNICAST_SECURE_TYPE = "JxtaUnicastSecure";
}
