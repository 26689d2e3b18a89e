package com.belmemex.p2prs.utils;

/**
 * A failed write to a connection stream.
 */
public class StreamException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public StreamException( final String message, final Throwable cause )
	{
		super( message, cause );
	}
}
