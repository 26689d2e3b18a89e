package com.belmemex.p2ptl.socket;

import com.belmemex.core.util.ClassProperties;
import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Properties;

import net.jxta.discovery.DiscoveryService;
import net.jxta.peer.PeerID;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;

/**
 * <code>TLSocket</code> overload basic socket support. Methods in this 
 * class are equals with the overloaded natives. Comunication over pipes in
 * JXTA network is quite different from conversation on standard sockets, some
 * of the native methods foe socket options becomes too complicated or procedurally
 * hidden and isn't supported.
 * 
 * @see com.belmemex.p2ptl.socket.TLServerSocket
 * @see net.jxta.socket.JxtaSocket
 */
public final class TLSocket {
	
	/**
	 * Constructs socket when the pipe advertisement is unknown.
	 * @param domain upon which this socket acts.
	 * @param srvName service name which is bound to the <code>JxtaServerSocket</code>
	 * which will proceed input from this client.
	 * @param peerID of the peer to connect to.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public TLSocket(IDomain domain, String srvName, PeerID peerID)
			throws IOException, InterruptedException {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(srvName);
		// discovery of an advertisement by its "Name" attribute, with 5 retries
		PipeAdvertisement adv = (PipeAdvertisement) DiscoveryUtils.discover(
				domain, DiscoveryService.ADV, "Name"
				, srvName, 5);
		if (adv == null) TLErrMessage.throwRuntimeException(
				TLErrMessage.FAILED_DISCOVER_PIPE);
		connect(domain, peerID, adv);
	}
	
	/**
	 * Constructs socket when the pipe advertisement is known.
	 * @param domain upon which this socket acts.
	 * @param adv advertisement boud to the server socket.
	 * @param peerID of the peer to connect to.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public TLSocket(IDomain domain, PipeAdvertisement adv, PeerID peerID)
			throws IOException, InterruptedException {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(adv);
		connect(domain, peerID, adv);
	}
	
	/**
	 * Method implements connect action for the socket instance. Socket 
	 * have to have defined properties which are several minor details 
	 * essential for it's work in the p2p network. Actualy the blocking
	 * method which can throws the <code>java.net.SocketTimeoutException</code>.
	 * Thrown exceptions will be handled by introducing those values for 
	 * the socket timeout which are defined in the properties. On each failed
	 * connect the timeout is increased by the timeout step up to the maximal
	 * limit, and on each successful connect it is decreased by the same step
	 * down to the minimal limit which is defined in the properties.
	 * Those actions are synchronized - process of the socket connect if 
	 * thread synchronized. The timeout for the <code>JxtaSocket</code> 
	 * is very important issue for the socket run on slow network
	 * linear discovery port, slowed servers or something similar. Two essential
	 * timeout positions are the maximum wait of the client selector to resolve
	 * input/output within the socket thread. And the consumer thread from the
	 * server listen for a reply from discovery. If the timeout for the aquiring
	 * the responsive pipe is too low - socket request expire in the selector, so
	 * everything on high level looks like worked on the socket close.
	 * 
	 * @param domain upon which this socket acts.
	 * @param peerID of the peer to connect to.
	 * @param pipe advertisement bound to the server socket.
	 */
	private final void connect (IDomain domain, PeerID peerID, PipeAdvertisement pipe)
			throws IOException, InterruptedException {
		Logger.trace(this, "TLSocket of: " + this);
		Logger.trace(this, "Connect within: " + domain.getName());
		Logger.trace(this, "Connect for TIMEOUT|PEER ID: " + timeout + "|"
				+ peerID);
		if (is_sync) {
			sync();
		}
		IOException exception = null;
		try {
			if (domain == null) {
				throw new IllegalArgumentException("Domain can not be null!");
			}
			if (domain.getPeerGroup() == null) {
				throw new IllegalArgumentException(
						"domain.getPeerGroup() can not be null!");
			}
			if (peerID == null) {
				throw new IllegalArgumentException(
						"peerID can not be null!");
			}
			if (pipe == null) {
				throw new IllegalArgumentException(
						"pipe can not be null!");
			}
			// JXTA 2.5 gives up resolving the pipe at once on a timeout of 0, so the first
			// connect starts from the minimal limit.
			synchronized (counters) {
				if (timeout < getMinTimeOut())
					timeout = getMinTimeOut();
			}
			socket = new JxtaSocket(domain.getPeerGroup(), 
					peerID, pipe, timeout, true);
			synchronized (counters) {
				if (timeout > getMinTimeOut())
					timeout -= getTimeoutStep();
			}
		} catch (IOException e) {
			synchronized (counters) {
				if (timeout < getMaxTimeOut())
					timeout += getTimeoutStep();
			}
			Logger.trace(this, "} Couldn't connect due to: " + e.getMessage());
			exception = e;
		}
		if (is_sync) {
			synchronized (counters) {
				if (sleep_for > 0) {
					sleep_for -= sleep_step;
					Logger.trace(this, "Sleep's set for: " + sleep_for);
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
		Logger.trace(this, "} Connected to: " + peerID + " |" + this);
	}
	
	
	/**
	 * Closes this socket.
	 */
	protected void finalize() {
		if ((socket != null) && (!socket.isClosed())) {
			Logger.warning(this, 
					"Socket must be closed: " + this);
			try {
				close();
			} catch (IOException e) {
				Logger.error(this, e);
			}
		}
	}
	
	/**
	 * Method implements run synchronized in several measures.
	 * @throws InterruptedException
	 */
	private final static synchronized void sync() throws InterruptedException {
		/**
		 * Load snapshot values.
		 */
		int sf = sleep_for;

		/**
		 * Do the sleep
		 */
		if (sf != 0) {
			Logger.trace(TLSocket.class, "{ Sleep for " + sf);
			Thread.sleep(sf);
		}

		/**
		 * Adjust sleep value
		 */
		synchronized (counters) {
			if (sleep_for < getMaxSleep()) {
				sleep_for += sleep_step;
			}
		}

		Logger.trace(TLSocket.class, "} Thread's slept FOR|CURRENT " + sf + "|"
				+ sleep_for);
	}
	
	
	public static boolean setSync(boolean isSyn) {
		Logger.trace(TLSocket.class, "setSync(): " + isSyn);
		boolean prev = is_sync;
		is_sync = isSyn;
		return prev;
	}
	
	public static void setSyncStep(int syncStep) {
		sleep_step = syncStep;
	}
	
	
	/**
	 * Interior socket constructor
	 * @param socket instance newly created
	 */
	TLSocket(JxtaSocket socket) {
		this.socket = socket;
		Logger.trace(this, "TLSocket of: " + this);
	}
	
	/**
	 * @return true if the socket is closed
	 */
	public boolean isClosed() {
		boolean closed = true;
		if (socket != null) {
			return socket.isClosed();
		}
		return closed;
	}
	
	
	/**
	 * Closes the reference socket
	 * @throws IOException
	 */
	public void close() throws IOException {
		if ((socket != null) && (!socket.isClosed())) {
			socket.close();
		}
	}
	
	/**
	 * @return dedicated input stream
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}
	
	/**
	 * @return dedicated output stream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
	
	/**
	 * @return JXTA socket timeout
	 */
	public int getSoTimeout() {
		int timeout = 0;
		try {
			timeout = socket.getSoTimeout();
		} catch (IOException e) {
			Logger.error(this, e);
		}
		return timeout;
	}
	
	/**
	 * Sets jxta socket timeout
	 * @param timeout for the socket
	 */
	public void setSoTimeout(int timeout) {
		try {
			socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			Logger.error(this, e);
		}
	}
	
	
	/**
	 * @return timeout for the next connect operation
	 */
	public static int getTimeout() {
		return timeout;
	}
	
	/**
	 * Actual socket reference.
	 */
	private JxtaSocket socket = null;
	
	/**
	 * Actual values for the connect timeout and the sleep time of the synchronized tread.
	 */
	private static volatile int timeout = 0;
	private static volatile int sleep_for = 0;
	private static volatile int sleep_step = 1000;
	/**
	 * Guards each check-then-update of timeout and sleep_for. sync() sleeps holding the class
	 * lock, so this is a lock of its own: a connect that ends meanwhile does not wait for it.
	 */
	private static final Object counters = new Object();
	
	/**
	 * Special value for "sync" period of socket connect. When using chat in the same 
	 * time with remote presence notification, sockets must be behaved synchronized.
	 */
	private static volatile boolean is_sync = false;
	
	/**
	 * <code>DEFAULT_SO_TIMEOUT</code> is standard value for 
	 * <code>TLSocket</code> so timeout.
	 */
	public static final int DEFAULT_SO_TIMEOUT = 60000;
	
	/**
	 * Prefix for the properties of the socket - "min", "max" timeouts.
	 */
	private static final String PROPERTIES_PREFIX = "tlsocket";
	/**
	 * Min timeout for the socket connect op.
	 */
	private static final String MIN_TIMEOUT = "timeout.min";
	/**
	 * Max timeout for the socket connect op.
	 */
	private static final String MAX_TIMEOUT = "timeout.max";
	/**
	 * Maximum value for the thread sleep interval - used for spreading 
	 * sockets connections when parent class run in sync mode.
	 */
	private static final String MAX_SLEEP = "thread.sleep.max";
	/**
	 * Step by which the connect timeout is increased on a failed connect
	 * and decreased on a successful one.
	 */
	private static final String TIMEOUT_STEP = "timeout.step";
	/**
	 * Properties of the socket ingnore jxta socket buffer size in the basic 
	 * implementation, buffer size on stream object creation uses this default 
	 * value.
	 */
	public static final String DEFAULT_STREAM_BUFF_SIZE 
			= "stream.buffer.size.default";
	/**
	 * Properties handler.
	 */
	private static Properties properties 
			= ClassProperties.getClassProperties(TLSocket.class
					, PROPERTIES_PREFIX, true);
	
	
	/**
	 * @return the minimum value for the socket timeout
	 */
	private static int getMinTimeOut() {
		String min = properties.getProperty(MIN_TIMEOUT);
		if (min == null) throw new IllegalArgumentException(
				"Argument min time out is not setted in the properties!");
		return Integer.parseInt(min);
	}
	
	/**
	 * @return the maximum value for the socket timeout
	 */
	private static int getMaxTimeOut() {
		String max = properties.getProperty(MAX_TIMEOUT);
		if (max == null) throw new IllegalArgumentException(
				"Argument max time out is not setted in the properties!");
		return Integer.parseInt(max);
	}

	/**
	 * @return the incremental value in the socket timeout
	 */
	private static int getTimeoutStep() {
		String step = properties.getProperty(TIMEOUT_STEP);
		if (step == null) throw new IllegalArgumentException(
				"Argument timeout step is not setted in the properties!");
		return Integer.parseInt(step);
	}

	/**
	 * @return the enclosing value of the thread sleep period
	 */
	private static int getMaxSleep() {
		String max = properties.getProperty(MAX_SLEEP);
		if (max == null) throw new IllegalArgumentException(
				"Argument max thread sleep is not setted in the properties!");
		return Integer.parseInt(max);
	}
	
	/**
	 * @return the default buffer size for the input stream
	 */
	public static int getDefaultStreamBufferSize() {
		String size = properties.getProperty(DEFAULT_STREAM_BUFF_SIZE);
		if (size == null) throw new IllegalArgumentException(
				"Argument default stream buffer size is not "
				+ "setted in the properties!");
		return Integer.parseInt(size);
	}
		
}
