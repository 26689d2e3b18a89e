/*
 * Finds the pipe advertisement that a PipeServer published for the same service name, opens an
 * output pipe to it and sends messages whose content comes from the supplied IMessageBuilder. The
 * constructor does all discovery and pipe setup, so an instance is ready to send once it exists.
 * send() may be called repeatedly until destruct() closes the pipe; finalize() calls destruct() as
 * a fallback.
 */
package com.belmemex.p2ptl.pipe;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;

import net.jxta.discovery.DiscoveryService;
import net.jxta.endpoint.Message;
import net.jxta.pipe.OutputPipe;
import net.jxta.protocol.PipeAdvertisement;

public final class PipeClient implements IDestructive {

    public PipeClient(IDomain domain, String srvName, IMessageBuilder builder)
            throws IOException, InterruptedException {

        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(srvName);
        TLErrMessage.throwNullPointerException(builder);

        this.builder = builder;
        // The searched name must come from PipeServer.buildServerName with the same domain and
        // service name, or the hashed names differ and nothing is found.
        PipeAdvertisement pipeAdv = (PipeAdvertisement) DiscoveryUtils.discover(domain,
                                                                               DiscoveryService.ADV,
                                                                               "Name",
                                                                               PipeServer.buildServerName(domain, srvName),
                                                                               5);
        if (pipeAdv == null) {
            // SOCKET_TIMEOUT is inside the message table, so this throws a RuntimeException with
            // "Socket timeout" and the output pipe is never created.
            TLErrMessage.throwRuntimeException(TLErrMessage.SOCKET_TIMEOUT);
        }

        // TIMEOUT is given to JXTA in milliseconds, so creation waits up to 60 seconds for the
        // pipe to resolve.
        outPipe = domain.getPeerGroup().getPipeService().createOutputPipe(
                pipeAdv,
                TIMEOUT);

    }

    /**
     * Synchronized so that concurrent callers do not run the shared builder and the pipe at the
     * same time; each call builds a fresh Message, and any failure is logged and then rethrown to
     * the caller.
     */
    public synchronized void send() throws Exception {
        try {
            Message msg = new Message();

            /*
             * build a message using IMessageBuilder supplied
             */
            builder.build(msg);

            outPipe.send(msg);
            Logger.trace(this, "Message has sent");
        } catch (Exception mEx) {
            Logger.error(this, mEx);
            throw mEx;
        }
    }

    /**
     * Nulling outPipe makes a second call a no-op; send() must not be called after this.
     */
    public void destruct() {
        if (outPipe != null) {
            Logger.trace(this, new StringBuffer("Destruct output pipe: ").append(outPipe).toString());
            outPipe.close();

            outPipe = null;
        }
    }

    /*-----------------------------------------------------------------*
     * protected stuff                                                 *
     *-----------------------------------------------------------------*/
    protected void finalize() {
        // Only a pipe still open at collection time triggers the warning.
        if (outPipe != null)
            Logger.warning(this, new StringBuffer("Finalizer's called before destruct(), FIXIT of ").append(this).
                    toString());
        destruct();
    }

    /*-----------------------------------------------------------------*
     * private stuff                                                   *
     *-----------------------------------------------------------------*/
    private OutputPipe outPipe = null;
    private IMessageBuilder builder = null;

    private final static int TIMEOUT = 60000;
}
