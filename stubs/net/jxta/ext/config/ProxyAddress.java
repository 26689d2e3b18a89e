/*
 * Stands in for the proxy address class of JXTA's ext configuration package
 * (net.jxta.ext.config), which no served JXTA carries: an HTTP proxy and whether it is used.
 */
package net.jxta.ext.config;

public class ProxyAddress extends Address
{
	private boolean enabled;

	public ProxyAddress()
	{
		super(null, 0);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
