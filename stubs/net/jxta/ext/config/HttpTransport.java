/*
 * Stands in for the http transport class of JXTA's ext configuration package
 * (net.jxta.ext.config), which no served JXTA carries: a Transport with an HTTP proxy.
 */
package net.jxta.ext.config;

public class HttpTransport extends Transport
{
	private boolean proxy;
	private ProxyAddress proxyAddress;

	HttpTransport(boolean enabled)
	{
		super("http", enabled);
	}

	boolean isProxy()
	{
		return proxy;
	}

	public void setProxy(boolean proxy)
	{
		this.proxy = proxy;
	}

	ProxyAddress getProxyAddress()
	{
		return proxyAddress;
	}

	public void setProxyAddress(ProxyAddress proxyAddress)
	{
		this.proxyAddress = proxyAddress;
	}
}
