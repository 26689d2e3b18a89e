package com.belmemex.p2prs.transport;

import java.io.IOException;

/**
 * Listening end of the replication transport.
 */
public interface INetServer
{
	/**
	 * Blocks until a client connects.
	 * @return the accepted connection, owned by the caller
	 * @throws IOException
	 */
	public INetClient accept() throws IOException;

	public void close() throws IOException;
}
