package com.belmemex.p2prs.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection of the replication transport.
 */
public interface INetClient
{
	/**
	 * Default size of the buffers used to read and write the connection streams.
	 */
	public static final int DEFAULT_STREAM_BUFF_SIZE = 8192;

	public boolean isClosed();

	public void close() throws IOException;

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;
}
