/*
 * Stands in for the address class of JXTA's ext configuration package (net.jxta.ext.config),
 * which no served JXTA carries: one transport address and the port range to search from it.
 */
package net.jxta.ext.config;

import java.net.URI;

public class Address
{
	private URI address;
	private int portRange;

	Address(URI address, int portRange)
	{
		this.address = address;
		this.portRange = portRange;
	}

	public URI getAddress()
	{
		return address;
	}

	/**
	 * The new address is what Configurator.save() writes.
	 */
	public void setAddress(URI address)
	{
		this.address = address;
	}

	public int getPortRange()
	{
		return portRange;
	}
}
