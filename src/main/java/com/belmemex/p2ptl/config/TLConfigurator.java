/*
 * Builds and saves a JXTA PlatformConfig for this peer from an XML profile, login credentials and
 * the local network. Construction picks the host address and reuses a saved PlatformConfig under
 * JXTA_HOME when its transport addresses still name the current host. It also merges rendezvous
 * and relay lists from live bootstrap addresses and rewrites loopback hosts. Afterwards setup() or
 * configure() saves the configuration; for peers that are not super, configure() first probes the
 * proxy, NAT and rendezvous reachability. Ports reserved while filling empty Windows addresses
 * stay bound in serverSockets until a save or finalization closes them.
 */
package com.belmemex.p2ptl.config;

import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.ext.config.Address;
import net.jxta.ext.config.Configurator;
import net.jxta.ext.config.HttpTransport;
import net.jxta.ext.config.Profile;
import net.jxta.ext.config.ProxyAddress;
import net.jxta.ext.config.TcpTransportAddress;
import net.jxta.ext.config.Transport;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.peer.PeerID;

public class TLConfigurator {

	/**
	 * Prefix passed to ClassProperties when the static block loads the properties read by the
	 * port, worker and test-URL getters.
	 */
	private  static final String  PROPERTIES_PREFIX = "tlconfigurator";

	public   static final String  EDGE_XML  = "edge.xml";
	public   static final String  SUPER_EDGE_XML = "super.xml";
	public   static final String  PLATFORM_CONFIG = "PlatformConfig";

	public   static final String  NET_TLS_PASSWORD = "net.jxta.tls." + "password";
	public   static final String  NET_TLS_PRINCIPAL = "net.jxta.tls." + "principal";

	private  static final String  DEFAULT_TCP_PORT = "default.tcp_port";
	private  static final String  DEFAULT_HTTP_PORT = "default.http_port";
	private  static final String  BASICWORKKERADAPTER_MAX = "thread.basicworkeradpater.max";
	private  static final String  MAX_ADDITIONAL_WORKERS = "thread.additionalworkers.max";
	/**
	 * Key of the URL that tuneNetworkSettings connects to as a general connectivity check when no
	 * HTTP rendezvous answers.
	 */
	private  static final String  TEST_URL = "test.url";

	/**
	 * Filled by fetchRaps after merging, filtering and rewriting, then handed to the configurator
	 * in init; the same holds for rendezvousPeers.
	 */
	protected List   relayPeers           = null;
	protected List   rendezvousPeers      = null;
	/**
	 * Profile descriptor; configure() compares it with "super" to decide whether to skip network
	 * tuning.
	 */
	protected String descriptor           = null;
	/**
	 * The configuration finally saved: either rebuilt from a reused PlatformConfig file or the one
	 * built from the profile.
	 */
	protected Configurator configurator   = null;
	/**
	 * Maps an Integer port to the ServerSocket that getAvailablePort bound on it; emptied by
	 * closeServerSockets.
	 */
	protected HashMap serverSockets = new HashMap();

	/**
	 * Cached by getHostAddress on first call and shared by all instances; the swap and compare
	 * helpers rely on init having filled it.
	 */
	private static InetAddress hostAddress   = null;
	private static Properties   properties  = null;

	static {
		// Loaded once at class initialization; the getters at the end throw if a key they need is
		// absent.
		properties = ClassProperties.getClassProperties(TLConfigurator.class, PROPERTIES_PREFIX, true);
	}

	/**
	 * Initialize with the XML profile's information.
	 * @param loginInfo user name and password.
	 * @param profile XML configuration file.
	 * @throws Exception
	 */
	public TLConfigurator(LoginInfo loginInfo, File profile) throws Exception {
		super();
		try {
			// The worker pool is registered first; a RuntimeException here, including the
			// IllegalArgumentException from a missing worker property, is only logged and
			// construction goes on.
			ThreadPool.getInstance().addWorkerPool(getBasicWorkerAdapterMax(), BasicWorkerAdapter.class, getMaxAdditionalWorkers());
		}catch(RuntimeException re) {
			Logger.error("TLConfigurator() - initialize ThreadPool", re);
		}
		Logger.trace(this, "{ TLConfigurator()");
		Logger.trace(this, "XML Profile: " + profile.getAbsolutePath());
		TLErrMessage.throwNullPointerException(profile);
		// An existing file is read directly; otherwise only the file's name is looked up as a
		// classpath resource relative to this class, so any directory part of the path is ignored.
		if(profile.exists()) {
			init(loginInfo, new Profile(profile.toURL()));
			Logger.trace(this, "Read profile from: " +  profile.toURL());
		}else {
	  		init(loginInfo, new Profile(getClass().getResource(profile.getName())));
			Logger.trace(this, "Read profile from: " + getClass().getResource(profile.getName()));
		}
		Logger.trace(this, "} TLConfigurator()");
	}

	/**
	 * Initialize with the XML profile's information.
	 * @param loginInfo user name and password.
	 * @param profile XML configuration resource name.
	 * @param callerClass class the profile resource is loaded from.
	 * @throws Exception
	 */
	public TLConfigurator(LoginInfo loginInfo, String profile, Class callerClass) throws Exception {
		super();
		// Resolves the resource relative to callerClass; unlike the File constructor, this one
		// registers no worker pool.
		URL url = callerClass.getResource(profile);
		Logger.trace(this, "{ TLConfigurator()");
		Logger.trace(this, "XML Profile: " + url);
		init(loginInfo, new Profile(url));
		Logger.trace(this, "} TLConfigurator()");
	}

	/**
	 * Releases any ports still reserved if neither setup() nor configure() closed them.
	 */
	protected void finalize() throws Throwable {
		closeServerSockets();
		super.finalize();
	}

	/**
	 * @param loginInfo
	 * @param profile
	 * @throws Exception
	 */
	private void init(LoginInfo loginInfo, Profile profile) throws Exception {

		Logger.trace(this, "{ init()");

		TLErrMessage.throwNullPointerException(loginInfo);
		TLErrMessage.throwNullPointerException(profile);

		// JXTA_HOME must be set as a system property; it is the directory searched for a previous
		// PlatformConfig.
		String home = System.getProperty("JXTA_HOME");

		TLErrMessage.throwNullPointerException(home);

		// Fills the static host address before compareHosts and the address swaps read it.
		getHostAddress();

		// Built from the profile even when a saved config is reused, because its descriptor and
		// bootstrap addresses are needed either way.
		Configurator cfger = new Configurator(profile);
		descriptor = cfger.getDescriptor();

		Logger.trace(this, "Configurator instance's constructed");

		PeerID peerID = null;
		File homeDir = new File(home);
		if(homeDir.exists()) {

			File pc = new File(home, PLATFORM_CONFIG);
			if(pc.exists()) {
				Logger.trace(this, "TRY TO REUSE: " + pc.getAbsolutePath());
				try {
					StructuredDocument configDoc = null;
					try(FileInputStream configStream = new FileInputStream(pc)) {
						configDoc = StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, configStream);
					}
					PlatformConfig adv = (PlatformConfig) AdvertisementFactory.newAdvertisement((XMLElement) configDoc);
					configurator = new Configurator(adv);
					// Read before the host check, so the saved peer ID is kept even when the file
					// is then deleted and the profile configuration is used instead.
					peerID = configurator.getPeerId();
					// The saved config is kept if either its tcp or its http addresses name the
					// current canonical host, and it then takes the bootstrap addresses from the
					// profile; otherwise the stale file is deleted.
					if(compareHosts(getTransport(configurator, "tcp")) || compareHosts(getTransport(configurator, "http"))) {
						configurator.setRelaysBootstrapAddress(cfger.getRelaysBootstrapAddress());
						configurator.setRendezVousBootstrapAddress(cfger.getRendezVousBootstrapAddress());
					}else {
						pc.delete();
						configurator = null;
					}
				}catch(Exception e) {
					// Any failure while reading or parsing the saved file is logged and falls
					// through to the profile configuration.
					Logger.error(this, e);
				}
			}
		}

		// Example: with no saved file peerID stays null and the profile configurator gets a null
		// peer ID; a deleted stale file passes on its old ID.
		if(null == configurator) {
			configurator = cfger;
			configurator.setPeerId(peerID);
			Logger.trace(this, "REUSE PEERID: " + peerID);
		}

		// Credentials are copied into the configurator as strings, and shred() is called on the
		// login info right after.
		configurator.setSecurity(String.valueOf(loginInfo.getPrincipal()), String.valueOf(loginInfo.getPassword()));
		loginInfo.shred();

		// Must run after the configurator is chosen, since it reads and then clears that
		// configurator's bootstrap addresses.
		fetchRaps();

		configurator.setRelays(relayPeers);
		configurator.setRendezVous(rendezvousPeers);

		// Loopback hosts in the transports' own and public addresses become the canonical host
		// name here, while fetchRaps puts the numeric IP into peer lists.
		tuneTransport("tcp");
		tuneTransport("http");

		Logger.trace(this, "} init()");
	}

	/**
	 * Saves the configuration as init built it, without any network tuning, then releases reserved
	 * ports.
	 */
	public void setup() throws Exception {
		Logger.trace(this, "{ setupTL() of " + this.toString());
		configurator.save();
		closeServerSockets();
		Logger.trace(this, "} setupTL() of " + this.toString());
	}

	public void configure() throws Exception {
		Logger.trace(this, "{ configureTL()");
		// Only descriptors other than "super" are tuned; a RuntimeException from tuning, including
		// the no-rendezvous error, is logged as a warning and the save still happens.
		if(descriptor.equals("super")) {
			Logger.trace(this, "configure() Super: " + configurator.getName());
		}else {
			Logger.trace(this, "configure() Edge: " + configurator.getName());
			try {
				tuneNetworkSettings();
			}catch(RuntimeException re) {
				Logger.warning(this, re.getMessage());
			}
		}
		Logger.trace(this, "{ Jxta PlatformConfig is saving ...");
		configurator.save();
		// Reserved ports stay bound through the save and are released afterwards.
		closeServerSockets();
		Logger.trace(this, "} Jxta PlatformConfig's saved");
		Logger.trace(this, "} configureTL()");
	}

	/**
	 * Merges the configured and fetched rendezvous and relay URIs, clears both bootstrap
	 * addresses, filters the lists and rewrites loopback hosts to the numeric IP. An IOException
	 * while fetching leaves the configured list as it was.
	 */
	private void fetchRaps() {
		URI bootsrap = null;
		List fetchedRaps = null;
		try {
			rendezvousPeers = configurator.getRendezVous(); 
			// The rendezvous list is fetched only if the rendezvous bootstrap address answers.
			if(isAlive(configurator.getRendezVousBootstrapAddress())) {
				bootsrap = configurator.getRendezVousBootstrapAddress();
				// If the configured list is the shared Collections.EMPTY_LIST, the fetched list
				// replaces it wholesale; otherwise only fetched URIs that have a host are appended
				// to it.
				fetchedRaps = configurator.fetchBootstrapAddresses(bootsrap);
				// Maybe rendezvous peers is immutable
				if(rendezvousPeers == Collections.EMPTY_LIST) {
					rendezvousPeers = fetchedRaps;
				}else if(fetchedRaps != Collections.EMPTY_LIST){
					URI uri = null;
					for(int idx = 0; idx < fetchedRaps.size(); idx++) {
						uri = (URI)fetchedRaps.get(idx);
						if(null != uri.getHost()) {
							// is mutable & is not empty
							rendezvousPeers.add(uri);
						}
					}
				}
			}
		}catch(IOException e) {
			Logger.error(this, e);
		}

		try {
			// The bootstrap address is cleared whether or not fetching succeeded, and before the
			// list is filtered.
			configurator.setRendezVousBootstrapAddress(null);
		}catch(Exception e) {
			Logger.error(this, e);
		}

		// Filtering after the merge also drops duplicates between configured and fetched entries.
		filterRaps(rendezvousPeers);

		try {
			relayPeers = configurator.getRelays();
			// Relays follow the same merge, clear and filter rules as the rendezvous peers above.
			if(isAlive(configurator.getRelaysBootstrapAddress())) {
				bootsrap = configurator.getRelaysBootstrapAddress();
				fetchedRaps = configurator.fetchBootstrapAddresses(bootsrap);
				// Maybe relay peers is immutable
				if(relayPeers == Collections.EMPTY_LIST) {
					relayPeers = fetchedRaps;
				}else if(fetchedRaps != Collections.EMPTY_LIST){
					URI uri = null;
					for(int idx = 0; idx < fetchedRaps.size(); idx++) {
						uri = (URI)fetchedRaps.get(idx);
						if(null != uri.getHost()) {
							// is mutable & is not empty
							relayPeers.add(fetchedRaps.get(idx));
						}
					}
				}
			}
		}catch(IOException e) {
			Logger.error(this, e);
		}

		try {
			configurator.setRelaysBootstrapAddress(null);
		}catch(Exception e) {
			Logger.error(this, e);
		}

		filterRaps(relayPeers);

		// Peer lists get the numeric IP address, since use_host_name is false.
		swapLocalHostAddress(rendezvousPeers, hostAddress, false);
		swapLocalHostAddress(relayPeers, hostAddress, false);
	}

	/*
	 * Removes duplicates, the peer's own transport addresses and URIs without a host.
	 */
	private void filterRaps(List list) {
		if(null != list) {
			// Duplicate removal keeps the first occurrence: for [a, b, a, c, a] and i = 0,
			// lastIndexOf gives 4 and then 2, both are removed, leaving [a, b, c] before i
			// advances.
			for(int i = 0; i < list.size(); i++) {
				int last = -1;
				while(i != (last = list.lastIndexOf(list.get(i)))) {
					list.remove(last);
				}
			}
			// List.remove drops only the first equal entry, which is enough because duplicates are
			// already gone; this takes the peer's own http and tcp addresses out of the list.
			Transport transport = getTransport(configurator, "http");
			if(null != transport) {
				for(Iterator iter = transport.getAddresses().iterator(); iter.hasNext();) {
					list.remove(((Address)iter.next()).getAddress());
				}
			}
			transport = getTransport(configurator, "tcp");
			if(null != transport) {
				for(Iterator iter = transport.getAddresses().iterator(); iter.hasNext();) {
					list.remove(((Address)iter.next()).getAddress());
				}
			}
			URI uri = null;
			// Hostless URIs are removed through the iterator so the loop can continue after each
			// removal.
			for(Iterator iter = list.iterator(); iter.hasNext();) {
				uri = (URI)iter.next();
				if(null == uri.getHost()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Rewrites loopback hosts in the transport of the given scheme to the canonical host name; a
	 * missing transport is skipped.
	 */
	private void tuneTransport(String scheme) {
		Transport transport = getTransport(configurator, scheme);
		if(null != transport) {
			swapLocalHostAddress(transport.getAddresses(), hostAddress, true);
			swapLocalHostAddress(transport.getPublicAddresses(), hostAddress, true);
		}
	}

	/*
	 * Replaces "localhost" / "127.0.0.1" in the given addresses or URIs with the
	 * host's canonical name or IP address.
	 */
	private void swapLocalHostAddress(List addresses, InetAddress hostAddress, boolean use_host_name) {

		TLErrMessage.throwNullPointerException(addresses);
		TLErrMessage.throwNullPointerException(hostAddress);

		try {
			URI uri = null;
			Object obj = null;
			String host = null;
			String local = null;
			boolean isURI = false;
			Address address = null;
			// Computed once; on Windows an Address without a URI gets a freshly reserved port and
			// a localhost URI, which the swap below then rewrites.
			boolean isOsWindows = isOsWindows();
			for(int idx = 0; idx < addresses.size(); idx++) {
				obj = addresses.get(idx);
				if(obj instanceof Address) {
					address = (Address)obj;
					uri = address.getAddress();
					if(null == uri && isOsWindows) {
						int port = getAvailablePort(getDefaultPort(address), address.getPortRange());
						uri = makeURI(address, port);
					}
				}else if(obj instanceof URI) {
					isURI = true;
					uri = (URI)obj;
				}
				local = null;
				if(null != uri){
					host = uri.getHost();
					if(null != host) {
						if(host.equals("localhost")) {
							local = "localhost";
						}else if(host.equals("127.0.0.1")) {
							local = "127.0.0.1";
						}
						if(null != local) {
							String strUri = uri.toString();
							if(use_host_name) {
								strUri = strUri.replaceAll(local, hostAddress.getCanonicalHostName());
							}else {
								strUri = strUri.replaceAll(local, hostAddress.getHostAddress());
							}
							Logger.trace(TLConfigurator.class, "Swap URIs: " + uri + " -> " + strUri);
							// A plain URI is replaced in the list itself, while an Address has its
							// URI set in place; a failure such as an unmodifiable list is logged
							// and the loop goes on.
							try {
								if(isURI) {
									addresses.set(idx, new URI(strUri));
								}else {
									address.setAddress(new URI(strUri));
								}
							}catch(Exception e) {
								Logger.error(TLConfigurator.class, e);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			Logger.error(TLConfigurator.class, e);
		}
	}

	/**
	 * Tcp addresses use the default tcp port property and every other Address the http one; either
	 * getter throws if its property is missing, and null gives 0.
	 */
	private static int getDefaultPort(Address address) {
		if(address instanceof TcpTransportAddress) {
			return getDefaultTcpPort();
		}else if(address instanceof Address) {
			return getDefaultHttpPort();
		}
		return 0;
	}

	/**
	 * Builds a localhost URI whose tcp or http scheme matches getDefaultPort's choice; a parse
	 * failure is logged and yields null.
	 */
	private static URI makeURI(Address address, int port){
		String strUri = null;
		if(address instanceof TcpTransportAddress) {
			strUri = "tcp://localhost:" + port;
		}else if(address instanceof Address) {
			strUri = "http://localhost:" + port;
		}
		try {
			return (null != strUri) ? new URI(strUri) : null;
		}catch(Exception e) {
			Logger.warning(e.getMessage());
		}
		return null;
	}

	/**
	 * Steps run in order: drop a placeholder or unreachable peer proxy, enable HTTP when NAT is
	 * suspected, and return early if an HTTP rendezvous answers. Otherwise it probes the bootstrap
	 * address and the test URL and finally adopts the proxy from getInetProxyAddress.
	 */
	private void tuneNetworkSettings() {

		URI uri = null;
		ProxyAddress proxyAddress = null;
		HttpURLConnection connection = null;
		HttpTransport httpTransport = (HttpTransport)getTransport(configurator, "http");

		/*
		 * if proxy address is mocking then remove
		 */
		try {
			uri = configurator.getPeerProxyAddress();
			if(uri != null) {
				// A proxy with that literal host is cleared without connecting; any other proxy is
				// cleared only if connecting to it throws.
				if(uri.getHost().equals("myProxy.myDomain")) {
					configurator.setPeerProxyAddress(null);
				}else {
					connection = (HttpURLConnection) uri.toURL().openConnection();
					connection.connect();
					connection.disconnect();
				}
			}
		}catch(Exception ioe) {
			Logger.error(this, ioe);
			try {
				configurator.setPeerProxyAddress(null);
			}catch(Exception e) {
				Logger.error(this, e);
			}
		}

		// The HTTP transport is enabled when NAT is suspected, unless the configurator's
		// description is "Debug".
		if(isPeerBehindNAT(hostAddress) && null != httpTransport && !configurator.getDescription().equals("Debug")) {
			/*
			 * if peer is behind the NAT then enable peer to client & rdv outbound connections
			 */
			httpTransport.setEnabled(true);
		}

		if(isRendezvousAvailable()){
			return;
		}

		String errMessage = "Cannot connect to any HTTP Rendezvous/Relays";
		/*
		 * if rendezvous is not available then check connectivity to the INTERNET
		 */
		try {
			// Reaching here means no HTTP rendezvous answered; if the bootstrap address still
			// connects, the RuntimeException below reaches configure(), so the test URL and proxy
			// steps are skipped. A null address or an IOException just falls through.
			uri = configurator.getRendezVousBootstrapAddress();
			if(uri != null) {
				connection = (HttpURLConnection) uri.toURL().openConnection();
				connection.connect();
				connection.disconnect();
				throw new RuntimeException(errMessage);
			}
		}catch(IOException ioe) {
			Logger.error(this, ioe);
		}
		try {
			// The test URL result is only logged; a missing or empty property, a bad URI and a
			// failed connection all continue to the proxy step.
			String url = properties.getProperty(TEST_URL);
			if (null == url || "".equals(url)) {
				throw new IllegalArgumentException(
						"Argument test url is not setted in the properties!");
			}
			uri = new URI(url);
			connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.connect();
			connection.disconnect();
		}catch(IllegalArgumentException e) {
			Logger.error(this, e);
		}catch(URISyntaxException e) {
			Logger.error(this, e);
		}catch(IOException e) {
			Logger.warning(e.getMessage());
		}

		// proxyAddress is still null here, so the proxy lookup runs whenever this point is
		// reached; off Windows it returns a disabled address and nothing changes.
		if(null == proxyAddress) {
			/*
			 * if peer is behind the NAT probably he is behind a proxy
			 */
			proxyAddress = getInetProxyAddress();
			if(proxyAddress.isEnabled()) {
				/*
				 * if internet explorer use proxy then use it for connectivity
				 */
				httpTransport.setProxy(true);
				httpTransport.setProxyAddress(proxyAddress);
			}
		}
	}

	/**
	 * @param addr
	 * @return
	 * be aware for IPS security systems
	 */
	public static boolean isPeerBehindNAT(InetAddress addr) {
		try {
			InetAddress address[] = InetAddress.getAllByName(addr.getHostName());
			for(int idx = 0; idx < address.length; idx++) {
				Logger.trace("Peer Interface Address: " + address[idx].toString());
				if(!address[idx].isLoopbackAddress()) {
					boolean isl = address[idx].isLinkLocalAddress();
					boolean iss = address[idx].isSiteLocalAddress();
					if(isl || iss){
						Logger.normal("Peer are either behind a NAT or !Connected");
						return true;
					}
				}
			}
		}catch(UnknownHostException ex) {
			Logger.error(TLConfigurator.class, ex);
		}
		return false;
	}

	/**
	 * @param test URL
	 * be aware for IPS security systems
	 */
	public static boolean isAlive(URI uri) {
		if(null == uri) {
			return false;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			// Any HTTP response counts as alive; the status code is not checked. Only a null URI
			// or an IOException gives false.
			connection.connect();
			connection.disconnect();
		}catch(IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true on the first rendezvous URI with the http scheme that accepts a connection;
	 * other schemes are skipped, and a failure is logged before the next entry is tried.
	 */
	private boolean isRendezvousAvailable(){
		URI uri;
		HttpURLConnection connection;
		for(int idx = 0; idx < rendezvousPeers.size(); idx++) {
			uri = (URI)rendezvousPeers.get(idx);
			try {
				if(null != uri && uri.getScheme().equals("http")) {
					connection = (HttpURLConnection) uri.toURL().openConnection();
					connection.connect();
					connection.disconnect();
					Logger.normal(this, "Connected to rendezvous: " + uri.toString());
					return true;
				}
			}catch(IOException e) {
				Logger.error(this, "!Connected to: "  + uri.toString() + ", due to: " + e.getMessage());
			}
		}
		return false;
	}


	/**
	 * Linear search for the first transport whose scheme equals proto exactly; null if none, which
	 * callers treat as the transport being absent.
	 */
	private Transport getTransport(Configurator cfg, String proto) {

		List list = cfg.getTransports();
		for(int i = 0; i < list.size(); i++) {
			Transport transport = (Transport)list.get(i);
			String scheme = transport.getScheme();
			if(scheme.equals(proto)) {
				return transport;
			}
		}
		return null;
	}

	/*
	 * On Windows reads the Internet Explorer proxy settings from the registry.
	 */
	public static ProxyAddress getInetProxyAddress() {

		ProxyAddress proxyAddress = new ProxyAddress();
		// Starts disabled, so off Windows or on any failure the caller gets a disabled proxy with
		// no address.
		proxyAddress.setEnabled(false);

		if(SystemHelper.isWin()) {
			String[] value = null;
			// The Internet Settings key is exported with REGEDIT /E into a temp file, and waitFor
			// lets the export finish before the file is read as UTF-16.
			String regKey = "REGEDIT /E ";
			String temp = System.getProperty("java.io.tmpdir");
			File tmp = new File(new File(temp), "_iep.tmp");
			regKey += tmp.getAbsolutePath();
			regKey += " \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";
			BufferedReader lineReader = null;
			try {
				Runtime.getRuntime().exec(regKey).waitFor();
				Charset chs = Charset.forName("UTF-16");
				InputStreamReader in = new InputStreamReader(new FileInputStream(tmp), chs);
				lineReader = new BufferedReader(in);
				while((regKey = lineReader.readLine()) != null) {
					// Each line is split at '='; for a line "ProxyEnable"=dword:1 the text after
					// ':' is parsed as a long, and 0 stops the scan with the proxy left disabled.
					value = regKey.split("=");
					if(value[0].equals("\"ProxyEnable\"")) {
						String[] s = value[1].split(":");
						long l = Long.valueOf(s[1]);
						if(0 != l) {
							proxyAddress.setEnabled(true);
							Logger.trace("Proxy is ON");
						}else {
							Logger.trace("Proxy is OFF");
							break;
						}
					}else if(value[0].equals("\"ProxyServer\"")) {
						regKey = "http://";
						regKey += value[1].substring(1, value[1].length() - 1);
						try {
							URI uri = new URI(regKey);
							proxyAddress.setAddress(uri);
							proxyAddress.setEnabled(true);
							Logger.trace("Proxy address is: " + uri);
							break;
						}catch(Exception e) {
							Logger.error(TLConfigurator.class, e);
						}
					}
				}
			}catch(Exception e) {
				Logger.error(TLConfigurator.class, e);
			}finally {
				try {
					if(null != lineReader) lineReader.close();
				}catch(IOException e) {
					Logger.error(TLConfigurator.class, e);
				}
			}
			// The temp export is deleted once the reader has been closed in finally.
			tmp.delete();
		}
		return proxyAddress;
	}

	/*
	 * Tries every second port from the given one within the range and keeps the
	 * first bound socket open until closeServerSockets(); returns 0 if none is free.
	 */
	private int getAvailablePort(int port, int range) {
		// Ports below 1024 are never tried, so a default below that yields 0.
		if(port < 1024) {
			return 0;
		}
		int p = 0;
		ServerSocket serverSocket = null;
		// Example: port 9701 with range 6 tries 9701, 9703 and 9705; the first that binds, with
		// backlog 1 on the wildcard address, is kept open in serverSockets.
		for(int idx = 0; idx < range; idx+=2) {
			try {
				p = port + idx;
				serverSocket = new ServerSocket(p, 1, null);
				serverSockets.put(new Integer(p), serverSocket);
				break;
			}catch(IOException e) {
				Logger.trace(TLConfigurator.class, p + ": " + e.getMessage() + ", try another one: " + (p+2));
				// Reset so that exhausting the range returns 0 rather than the last port tried.
				p = 0;
			}
		}
		return p;
	}

	/**
	 * Closes every reserved socket, logging close failures, and removes each entry so a later call
	 * finds the map empty.
	 */
	private void closeServerSockets() {
		for(Iterator iter = serverSockets.values().iterator(); iter.hasNext();) {
			try {
				ServerSocket serverSocket = (ServerSocket)iter.next();
				serverSocket.close();
			}catch(Exception e) {
				Logger.warning(e.getMessage());
			}
			iter.remove();
		}
	}

	/*
	 * Prefers the first public IPv4 interface address, otherwise the local host
	 * or the first non-loopback intranet address.
	 */
	public static InetAddress getHostAddress() throws UnknownHostException {

		// Cached in the static field; later calls from any instance return it even if the
		// interfaces have since changed.
		if(null != hostAddress) {
			return hostAddress;
		}

		Logger.trace(TLConfigurator.class, "{ getHostAddress()");

		boolean isRealAddress = false;
		InetAddress ip = null;
		InetAddress localhost = null;
		NetworkInterface ni = null;
		Enumeration netInterfaces = null;

		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while(netInterfaces.hasMoreElements()) {
				ni = (NetworkInterface)netInterfaces.nextElement();
				// Only the first address of each interface is examined. An interface with no
				// addresses is skipped.
				Enumeration addresses = ni.getInetAddresses();
				if(!addresses.hasMoreElements()) {
					continue;
				}
				ip = (InetAddress)addresses.nextElement();
				boolean isSite = ip.isSiteLocalAddress();
				boolean isLoopback = ip.isLoopbackAddress();
				// A first address that is neither site-local nor loopback and has no ':', so IPv4,
				// is taken as the public address and ends the search; otherwise the first
				// non-loopback candidate is remembered.
				if(!isSite && !isLoopback && (ip.getHostAddress().indexOf(":") == -1)){
					Logger.trace(TLConfigurator.class, "Network/Internet Interface: " + ni.getName() + ip);
					isRealAddress = true;
					hostAddress = ip;
					break;
				}else if(!isLoopback && (null == localhost)) {
					localhost = ip;
					Logger.trace(TLConfigurator.class, "Network/Intranet Interface (!loopback): " + ni.getName() + localhost);
				}
				Logger.trace(TLConfigurator.class, "Network/Intranet Interface: " + ni.getName() + ip);
			}
		}catch(Exception se) {
			Logger.warning(TLConfigurator.class, se);
		}
		if(!isRealAddress) {
			hostAddress = InetAddress.getLocalHost();
			if(hostAddress.isLoopbackAddress() && (null != localhost)) {
				hostAddress = localhost;
			}
		}
		if(null != hostAddress) {
			Logger.trace(TLConfigurator.class, "} Host address: " + hostAddress);
		}
		return hostAddress;
	}

	public Configurator getConfigurator() {
		return configurator;
	}

	public static boolean isOsWindows() {
		// Windows is assumed when os.name starts with "windows" in any case, or when the file
		// separator is a backslash.
		String os = System.getProperty("os.name").toLowerCase();
		String fs = System.getProperty("file.separator");
		return (os.startsWith("windows") || fs.startsWith("\\"));
	}

	/*
	 * True if one of the transport's addresses has the current host name.
	 */
	private boolean compareHosts(Transport transport) {

		boolean thesame = false;
		if(null != transport) {
			String prevHost = null;
			// Compares the host part of each saved Address URI with the current canonical host
			// name by exact string equality; null transports, null URIs and hostless URIs never
			// match.
			String currHost = hostAddress.getCanonicalHostName();
			List addresses = transport.getAddresses();
			for(Iterator iter = addresses.iterator(); iter.hasNext();) {
				Address address = (Address)iter.next();
				URI uri = address.getAddress();
				if(null != uri) {
					prevHost = uri.getHost();
					if((null != prevHost) && prevHost.equals(currHost)) {
						Logger.trace(this, "HOST NAMES EQUALS PREV|CURR: " + prevHost + "|" + currHost);
						thesame = true;
						break;
					}else {
						Logger.trace(this, "DIFFERENT HOST NAMES PREV|CURR: " + prevHost + "|" + currHost);
					}
				}
			}
		}
		return thesame;
	}

	private static int getDefaultTcpPort() {
		// A missing property raises IllegalArgumentException and a non-numeric one a
		// NumberFormatException from parseInt; the three getters below behave the same way.
		String port = properties.getProperty(DEFAULT_TCP_PORT);
		if (null == port) {
			throw new IllegalArgumentException(
					"Argument default tcp port is not setted in the properties!");
		}
		return Integer.parseInt(port);
	}

	private static int getDefaultHttpPort() {
		String port = properties.getProperty(DEFAULT_HTTP_PORT);
		if (null == port) {
			throw new IllegalArgumentException(
					"Argument default http port is not setted in the properties!");
		}
		return Integer.parseInt(port);
	}

	private static int getBasicWorkerAdapterMax() {
		String max = properties.getProperty(BASICWORKKERADAPTER_MAX);
		if (null == max) {
			throw new IllegalArgumentException(
					"Argument BasicWOrkerAdapter max is not setted in the properties!");
		}
		return Integer.parseInt(max);
	}

	private static int getMaxAdditionalWorkers() {
		String max = properties.getProperty(MAX_ADDITIONAL_WORKERS);
		if (null == max) {
			throw new IllegalArgumentException(
					"Argument max additional workers is not setted in the properties!");
		}
		return Integer.parseInt(max);
	}
}
