/*
 * Stands in for the tcp address class of JXTA's ext configuration package (net.jxta.ext.config),
 * which no served JXTA carries: an Address of a tcp transport.
 */
package net.jxta.ext.config;

import java.net.URI;

public class TcpTransportAddress extends Address
{
	TcpTransportAddress(URI address, int portRange)
	{
		super(address, portRange);
	}
}
