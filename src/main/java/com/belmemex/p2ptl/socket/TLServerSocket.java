package com.belmemex.p2ptl.socket;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.net.SocketException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

/**
 * <code>TLServerSocket</code> is abstraction for the standard 
 * <code>JxtaServerSocket</code>. On the creation, parent class 
 * makes a public pipe advertisement, which will be responsive
 * on client connect, by accepting the open request and staying on the 
 * dedicated pipe. If the server socket is still open, it will be 
 * implicitly closed on garbage collection. Accepted clients on this 
 * server socket are <code>TLSocket</code> instances.
 * 
 * @see net.jxta.socket.JxtaServerSocket
 * @see com.belmemex.p2ptl.socket.TLSocket
 * @see com.belmemex.p2ptl.security.ISecureDomain
 * @see com.belmemex.p2ptl.helper.ReflectBufferedOutput
 */
public final class TLServerSocket implements IRendezVousListener {
	
	/**
	 * Creates unauthenticated server socket.
	 * @param domain of the server socket.
	 * @param name of the server socket.
	 * @param type of the server socket.
	 * @throws SocketException
	 * @see java.net.Socket
	 */
	public TLServerSocket(IDomain domain, String name
			, String type)  throws IOException, SocketException {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(name);
		TLErrMessage.throwNullPointerException(type);
		this.domain = domain;
		PipeAdvertisement adv = DiscoveryUtils.discoverPipe(name, domain);
		if (adv == null) {
			adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
					PipeAdvertisement.getAdvertisementType());
			adv.setDescription(domain.getPeerGroup().getPeerID().toString());
			adv.setPipeID(IDFactory.newPipeID(domain.getPeerGroup()
					.getPeerGroupID()));
			adv.setName(name);
			adv.setType(type);
		}	
		try {
			domain.getPeerGroup().getDiscoveryService().publish(adv);
		} catch (IOException e) {
			Logger.error(this, e);
		}
		domain.getPeerGroup().getDiscoveryService().remotePublish(adv);
		// Created before registering, so handle() finds the socket and a failure leaves no
		// listener behind.
		socket = new JxtaServerSocket(domain.getPeerGroup(), adv
				, DEFAULT_BACKLOG, 0);
		if (!domain.isConnectedToRendezVous()) {
			Logger.warning(this, "ADV's published off-line within: "
					+ domain.getName());
			Logger.normal(this, "Republishing's enqueued for: " + name);
			domain.register(this);
		}
	}

	/**
	 * Unregisters from the domain and closes the socket if still open.
	 */
	protected void finalize() throws Throwable {
		domain.unregister(this);
		if (!socket.isClosed()) {
			Logger.warning(this, 
					"Server socket must be closed: " + this);
			try {
				close();
			} catch (IOException e) {
				Logger.error(this, e);
			}
		}
		super.finalize();
	}
	
	/**
	 * Blocks the TL server socket until client goes on the
	 * dedicated pipe.
	 * @return returns <code>TLSocket</code> instance which is just a
	 * representation of the <em>accept</em> instance on the 
	 * pipe, connected to the client socket configuration.
	 *  
	 */
	public TLSocket accept() throws IOException {
		return new TLSocket((JxtaSocket) socket.accept());
	}
	
	
	/**
	 * Closes the server socket. The objects for the assigned clients 
	 * are still unaffected by this call.
	 */
	public void close() throws IOException {
		socket.close();
	}
	
	
	/**
	 * @return true if the socket is closed.
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return (
		  socket == null ? "no pipe available" 
			: (socket.getPipeAdv() == null ? "no pipe available" 
					: socket.getPipeAdv().toString()));
	}

	/* (non-Javadoc)
	 * @see com.belmemex.p2ptl.domain.IRendezVousListener#handle(com.belmemex.p2ptl.domain.RendezVousEvent)
	 */
	public void handle(RendezVousEvent event) {
		if (event.getStatus() == RendezVousEvent.SUPER_CONNECT) {
			domain.getPeerGroup().getDiscoveryService().remotePublish(
					socket.getPipeAdv());
			domain.unregister(this);
			Logger.normal(this, "ADV's republished for: " + 
					socket.getPipeAdv().getName());
		}
	}
	
	
	/**
	 * Local domain handler.
	 */
	private IDomain domain = null;
	
	/**
	 * Socket references.
	 */
	private JxtaServerSocket socket = null;
		
	/**
	 * <code>DEFAULT_BACKLOG</code> is standard value for 
	 * <code>TLServerSocket</code> backlog.
	 */
	public static final int DEFAULT_BACKLOG = 50;
	
	/**
	 * Regular properties for the pipe advertisement.
	 */
	public static final String UNICAST_TYPE 
			= "JxtaUnicast";	
	public static final String UNICAST_SECURE_TYPE 
			= "JxtaUnicastSecure";
	

}
