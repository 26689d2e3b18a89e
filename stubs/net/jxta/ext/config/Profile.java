/*
 * Stands in for the profile class of JXTA's ext configuration package (net.jxta.ext.config),
 * which no served JXTA carries: reads a profile file (edge.xml, super.xml) of this form, every
 * element but the root optional:
 *
 * <profile descriptor="super|edge">
 *   <name>...</name>
 *   <description>...</description>
 *   <peerProxy>http://host:port</peerProxy>
 *   <transport scheme="tcp|http" enabled="true|false">
 *     <address portRange="10">tcp://host:port</address>   (empty: no address yet)
 *     <publicAddress>tcp://host:port</publicAddress>
 *     <proxy>http://host:port</proxy>                      (http only)
 *   </transport>
 *   <rendezvous bootstrap="http://host:port/path"><uri>tcp://host:port</uri></rendezvous>
 *   <relays bootstrap="http://host:port/path"><uri>tcp://host:port</uri></relays>
 * </profile>
 */
package net.jxta.ext.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Profile
{
	String descriptor;
	String name;
	String description;
	URI peerProxyAddress;
	List transports = new ArrayList();
	List rendezVous;
	URI rendezVousBootstrapAddress;
	List relays;
	URI relaysBootstrapAddress;

	public Profile(URL url) throws IOException, SAXException, ParserConfigurationException, URISyntaxException
	{
		if (null == url)
		{
			throw new FileNotFoundException("Profile not found: no such file or classpath resource");
		}
		Element root;
		InputStream in = url.openStream();
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		finally
		{
			in.close();
		}
		descriptor = root.getAttribute("descriptor");
		name = text(child(root, "name"));
		description = text(child(root, "description"));
		peerProxyAddress = uri(text(child(root, "peerProxy")));

		NodeList list = root.getElementsByTagName("transport");
		for (int idx = 0; idx < list.getLength(); idx++)
		{
			transports.add(transport((Element)list.item(idx)));
		}

		Element rdv = child(root, "rendezvous");
		rendezVous = uris(rdv);
		rendezVousBootstrapAddress = (null == rdv) ? null : uri(rdv.getAttribute("bootstrap"));
		Element relay = child(root, "relays");
		relays = uris(relay);
		relaysBootstrapAddress = (null == relay) ? null : uri(relay.getAttribute("bootstrap"));
	}

	private static Transport transport(Element element) throws URISyntaxException
	{
		String scheme = element.getAttribute("scheme");
		boolean enabled = Boolean.valueOf(element.getAttribute("enabled")).booleanValue();
		Transport transport = null;
		if ("http".equals(scheme))
		{
			HttpTransport http = new HttpTransport(enabled);
			URI proxy = uri(text(child(element, "proxy")));
			if (null != proxy)
			{
				ProxyAddress proxyAddress = new ProxyAddress();
				proxyAddress.setAddress(proxy);
				proxyAddress.setEnabled(true);
				http.setProxy(true);
				http.setProxyAddress(proxyAddress);
			}
			transport = http;
		}
		else
		{
			transport = new Transport(scheme, enabled);
		}
		NodeList list = element.getElementsByTagName("address");
		for (int idx = 0; idx < list.getLength(); idx++)
		{
			Element address = (Element)list.item(idx);
			String range = address.getAttribute("portRange");
			transport.getAddresses().add(newAddress(scheme, uri(text(address)),
					(range.length() == 0) ? 0 : Integer.parseInt(range)));
		}
		list = element.getElementsByTagName("publicAddress");
		for (int idx = 0; idx < list.getLength(); idx++)
		{
			transport.getPublicAddresses().add(newAddress(scheme, uri(text((Element)list.item(idx))), 0));
		}
		return transport;
	}

	static Address newAddress(String scheme, URI uri, int portRange)
	{
		if ("tcp".equals(scheme))
		{
			return new TcpTransportAddress(uri, portRange);
		}
		return new Address(uri, portRange);
	}

	/*
	 * The <uri> children of element as a mutable list, or Collections.EMPTY_LIST if there are none.
	 */
	private static List uris(Element element) throws URISyntaxException
	{
		if (null == element)
		{
			return Collections.EMPTY_LIST;
		}
		NodeList list = element.getElementsByTagName("uri");
		if (list.getLength() == 0)
		{
			return Collections.EMPTY_LIST;
		}
		List uris = new ArrayList();
		for (int idx = 0; idx < list.getLength(); idx++)
		{
			uris.add(uri(text((Element)list.item(idx))));
		}
		return uris;
	}

	private static Element child(Element parent, String tag)
	{
		NodeList list = parent.getElementsByTagName(tag);
		return (list.getLength() == 0) ? null : (Element)list.item(0);
	}

	private static String text(Element element)
	{
		return (null == element) ? null : element.getTextContent().trim();
	}

	private static URI uri(String text) throws URISyntaxException
	{
		return (null == text || text.length() == 0) ? null : new URI(text);
	}
}
