/*
 * Stands in for the transport class of JXTA's ext configuration package (net.jxta.ext.config),
 * which no served JXTA carries: one transport (scheme "tcp" or "http") of a profile, with its
 * listen addresses (Address) and public addresses (Address). The lists are live: changes made
 * through them reach Configurator.save().
 */
package net.jxta.ext.config;

import java.util.ArrayList;
import java.util.List;

public class Transport
{
	private final String scheme;
	private boolean enabled;
	private final List addresses = new ArrayList();
	private final List publicAddresses = new ArrayList();

	Transport(String scheme, boolean enabled)
	{
		this.scheme = scheme;
		this.enabled = enabled;
	}

	public String getScheme()
	{
		return scheme;
	}

	public List getAddresses()
	{
		return addresses;
	}

	public List getPublicAddresses()
	{
		return publicAddresses;
	}

	boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
