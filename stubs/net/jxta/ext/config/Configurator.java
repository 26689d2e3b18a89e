/*
 * Stands in for the configurator of JXTA's ext configuration package (net.jxta.ext.config),
 * which no served JXTA carries. It is built from a Profile or from a saved PlatformConfig, and
 * save() writes $JXTA_HOME/PlatformConfig through JXTA 2.5's NetworkConfigurator.
 */
package net.jxta.ext.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.StructuredDocument;
import net.jxta.document.XMLElement;
import net.jxta.endpoint.EndpointAddress;
import net.jxta.id.ID;
import net.jxta.impl.protocol.HTTPAdv;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.impl.protocol.RdvConfigAdv;
import net.jxta.impl.protocol.RelayConfigAdv;
import net.jxta.impl.protocol.TCPAdv;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.protocol.TransportAdvertisement;

public class Configurator
{
	private static final String SUPER = "super";
	private static final String EDGE = "edge";
	/** JXTA reconfigures from scratch while this file lies in its home. */
	private static final String RECONF = "reconf";

	private String descriptor;
	private String name;
	private String description;
	private PeerID peerId;
	private String principal;
	private String password;
	private URI peerProxyAddress;
	private List transports;
	private List rendezVous;
	private URI rendezVousBootstrapAddress;
	private List relays;
	private URI relaysBootstrapAddress;

	public Configurator(Profile profile)
	{
		descriptor = profile.descriptor;
		name = profile.name;
		description = profile.description;
		peerProxyAddress = profile.peerProxyAddress;
		transports = profile.transports;
		rendezVous = profile.rendezVous;
		rendezVousBootstrapAddress = profile.rendezVousBootstrapAddress;
		relays = profile.relays;
		relaysBootstrapAddress = profile.relaysBootstrapAddress;
	}

	/**
	 * Rebuilds the settings save() wrote: peer id, name, description, rendezvous mode, tcp and
	 * http transports, rendezvous and relay seeds.
	 */
	public Configurator(PlatformConfig config) throws URISyntaxException
	{
		peerId = config.getPeerID();
		name = config.getName();
		description = config.getDescription();
		transports = new ArrayList();

		TCPAdv tcp = (TCPAdv)getTransportAdvertisement(config, PeerGroup.tcpProtoClassID);
		if (null != tcp)
		{
			Transport transport = new Transport("tcp", config.isSvcEnabled(PeerGroup.tcpProtoClassID)
					&& (tcp.isClientEnabled() || tcp.isServerEnabled()));
			addAddresses(transport, tcp.getInterfaceAddress(), tcp.getPort(), tcp.getStartPort(), tcp.getEndPort(), tcp.getServer());
			transports.add(transport);
		}
		HTTPAdv http = (HTTPAdv)getTransportAdvertisement(config, PeerGroup.httpProtoClassID);
		if (null != http)
		{
			HttpTransport transport = new HttpTransport(config.isSvcEnabled(PeerGroup.httpProtoClassID)
					&& (http.isClientEnabled() || http.isServerEnabled()));
			addAddresses(transport, http.getInterfaceAddress(), http.getPort(), -1, -1, http.getServer());
			if (http.isProxyEnabled() && null != http.getProxy())
			{
				ProxyAddress proxyAddress = new ProxyAddress();
				proxyAddress.setAddress(new URI("http://" + http.getProxy()));
				proxyAddress.setEnabled(true);
				transport.setProxy(true);
				transport.setProxyAddress(proxyAddress);
			}
			transports.add(transport);
		}

		descriptor = EDGE;
		rendezVous = Collections.EMPTY_LIST;
		RdvConfigAdv rdv = (RdvConfigAdv)config.getSvcConfigAdvertisement(PeerGroup.rendezvousClassID);
		if (null != rdv)
		{
			if (RdvConfigAdv.RendezVousConfiguration.RENDEZVOUS == rdv.getConfiguration())
			{
				descriptor = SUPER;
			}
			URI[] seeds = rdv.getSeedRendezvous();
			if (seeds.length > 0)
			{
				rendezVous = new ArrayList();
				for (int idx = 0; idx < seeds.length; idx++)
				{
					rendezVous.add(seeds[idx]);
				}
			}
		}
		relays = Collections.EMPTY_LIST;
		RelayConfigAdv relay = (RelayConfigAdv)config.getSvcConfigAdvertisement(PeerGroup.relayProtoClassID);
		if (null != relay)
		{
			EndpointAddress[] seeds = relay.getSeedRelays();
			if (seeds.length > 0)
			{
				relays = new ArrayList();
				for (int idx = 0; idx < seeds.length; idx++)
				{
					relays.add(new URI(seeds[idx].toString()));
				}
			}
		}
	}

	/*
	 * A transport's advertisement lies inside its service parameters, beside an <isOff/> mark when
	 * the transport is disabled (which getSvcConfigAdvertisement() refuses).
	 */
	private static Advertisement getTransportAdvertisement(PlatformConfig config, ID id)
	{
		StructuredDocument param = config.getServiceParam(id);
		if (null == param)
		{
			return null;
		}
		Enumeration children = param.getChildren(TransportAdvertisement.getAdvertisementType());
		return children.hasMoreElements() ? AdvertisementFactory.newAdvertisement((XMLElement)children.nextElement()) : null;
	}

	/*
	 * Adds the listen address (port range end - start) and the public address "host:port".
	 */
	private static void addAddresses(Transport transport, String host, int port, int start, int end, String server)
			throws URISyntaxException
	{
		String scheme = transport.getScheme();
		URI uri = (null == host) ? null : new URI(scheme, null, host, port, null, null, null);
		transport.getAddresses().add(Profile.newAddress(scheme, uri, (start < 0) ? 0 : end - start));
		if (null != server)
		{
			transport.getPublicAddresses().add(Profile.newAddress(scheme, new URI(scheme + "://" + server), 0));
		}
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public PeerID getPeerId()
	{
		return peerId;
	}

	/**
	 * @param peerId kept by save(); null lets save() make a new one.
	 */
	public void setPeerId(PeerID peerId)
	{
		this.peerId = peerId;
	}

	/**
	 * The principal and password of the peer's PSE certificate.
	 */
	public void setSecurity(String principal, String password)
	{
		this.principal = principal;
		this.password = password;
	}

	/**
	 * @return the rendezvous seeds (URI); Collections.EMPTY_LIST when there are none, otherwise a
	 * mutable list.
	 */
	public List getRendezVous()
	{
		return rendezVous;
	}

	public void setRendezVous(List rendezVous)
	{
		this.rendezVous = rendezVous;
	}

	/**
	 * @return the relay seeds (URI); Collections.EMPTY_LIST when there are none, otherwise a
	 * mutable list.
	 */
	public List getRelays()
	{
		return relays;
	}

	public void setRelays(List relays)
	{
		this.relays = relays;
	}

	public URI getRendezVousBootstrapAddress()
	{
		return rendezVousBootstrapAddress;
	}

	public void setRendezVousBootstrapAddress(URI address)
	{
		rendezVousBootstrapAddress = address;
	}

	public URI getRelaysBootstrapAddress()
	{
		return relaysBootstrapAddress;
	}

	public void setRelaysBootstrapAddress(URI address)
	{
		relaysBootstrapAddress = address;
	}

	public URI getPeerProxyAddress()
	{
		return peerProxyAddress;
	}

	public void setPeerProxyAddress(URI address)
	{
		peerProxyAddress = address;
	}

	/**
	 * Reads the page at bootstrap, one URI a line (blank lines skipped).
	 * @return the URIs, or Collections.EMPTY_LIST when the page holds none.
	 */
	public List fetchBootstrapAddresses(URI bootstrap) throws IOException
	{
		List uris = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(bootstrap.toURL().openStream(), "UTF-8"));
		try
		{
			String line = null;
			while (null != (line = reader.readLine()))
			{
				line = line.trim();
				if (line.length() > 0)
				{
					uris.add(new URI(line));
				}
			}
		}
		catch (URISyntaxException e)
		{
			throw new IOException(bootstrap + ": " + e.getMessage());
		}
		finally
		{
			reader.close();
		}
		return uris.isEmpty() ? Collections.EMPTY_LIST : uris;
	}

	/**
	 * @return the transports (Transport; HttpTransport for "http").
	 */
	public List getTransports()
	{
		return transports;
	}

	/**
	 * Writes $JXTA_HOME/PlatformConfig: rendezvous mode for the "super" descriptor and edge
	 * otherwise, tcp and http from their transports, the rendezvous and relay seeds, multicast off,
	 * relay client only with relay seeds; then removes $JXTA_HOME/reconf.
	 */
	public void save() throws IOException
	{
		File home = new File(System.getProperty("JXTA_HOME"));
		Transport tcp = getTransport("tcp");
		HttpTransport http = (HttpTransport)getTransport("http");

		// The mode goes in through the constructor: a later setMode() would switch http,
		// multicast and relay back on.
		int mode = SUPER.equals(descriptor) ? NetworkConfigurator.RDV_NODE : NetworkConfigurator.EDGE_NODE;
		mode &= ~NetworkConfigurator.IP_MULTICAST;
		if (null == tcp || !tcp.isEnabled())
		{
			mode &= ~(NetworkConfigurator.TCP_CLIENT | NetworkConfigurator.TCP_SERVER);
		}
		if (null == http || !http.isEnabled())
		{
			mode &= ~(NetworkConfigurator.HTTP_CLIENT | NetworkConfigurator.HTTP_SERVER);
		}
		if (relays.isEmpty())
		{
			mode = (mode & ~NetworkConfigurator.RELAY_CLIENT) | NetworkConfigurator.RELAY_OFF;
		}
		else
		{
			mode = (mode & ~NetworkConfigurator.RELAY_OFF) | NetworkConfigurator.RELAY_CLIENT;
		}
		HttpProxyConfigurator config = new HttpProxyConfigurator(mode, home.toURI());

		if (null != peerId)
		{
			config.setPeerID(peerId);
		}
		config.setName(name);
		config.setDescription(description);
		config.setPrincipal(principal);
		config.setPassword(password);

		if (null != tcp && tcp.isEnabled())
		{
			Address address = (Address)tcp.getAddresses().get(0);
			URI uri = address.getAddress();
			if (null != uri)
			{
				config.setTcpInterfaceAddress(uri.getHost());
				config.setTcpPort(uri.getPort());
				config.setTcpStartPort(uri.getPort());
				config.setTcpEndPort(uri.getPort() + address.getPortRange());
			}
			if (!tcp.getPublicAddresses().isEmpty())
			{
				uri = ((Address)tcp.getPublicAddresses().get(0)).getAddress();
				config.setTcpPublicAddress(uri.getHost() + ":" + uri.getPort(), false);
				// JXTA refuses a port range together with a public address.
				config.setTcpStartPort(-1);
				config.setTcpEndPort(-1);
			}
		}
		if (null != http && http.isEnabled())
		{
			URI uri = ((Address)http.getAddresses().get(0)).getAddress();
			if (null != uri)
			{
				config.setHttpInterfaceAddress(uri.getHost());
				config.setHttpPort(uri.getPort());
			}
			if (!http.getPublicAddresses().isEmpty())
			{
				uri = ((Address)http.getPublicAddresses().get(0)).getAddress();
				config.setHttpPublicAddress(uri.getHost() + ":" + uri.getPort(), false);
			}
			ProxyAddress proxyAddress = http.getProxyAddress();
			if (http.isProxy() && null != proxyAddress && proxyAddress.isEnabled())
			{
				config.setHttpProxy(proxyAddress.getAddress());
			}
		}

		for (Iterator iter = rendezVous.iterator(); iter.hasNext();)
		{
			config.addSeedRendezvous((URI)iter.next());
		}
		for (Iterator iter = relays.iterator(); iter.hasNext();)
		{
			config.addSeedRelay((URI)iter.next());
		}

		config.save();
		new File(home, RECONF).delete();
	}

	private Transport getTransport(String scheme)
	{
		for (Iterator iter = transports.iterator(); iter.hasNext();)
		{
			Transport transport = (Transport)iter.next();
			if (scheme.equals(transport.getScheme()))
			{
				return transport;
			}
		}
		return null;
	}

	/*
	 * NetworkConfigurator has no setter for the HTTP proxy; its HTTP advertisement is reached here.
	 */
	private static class HttpProxyConfigurator extends NetworkConfigurator
	{
		HttpProxyConfigurator(int mode, URI home)
		{
			super(mode, home);
		}

		void setHttpProxy(URI proxy)
		{
			httpConfig.setProxy(proxy.getHost() + ":" + proxy.getPort());
			httpConfig.setProxyEnabled(true);
		}
	}
}
