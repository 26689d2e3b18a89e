package com.belmemex.p2prs.download;

/**
 * A download that can't succeed: the replica is removed from the queue instead of being retried.
 */
public class DownloadException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DownloadException( final String message )
	{
		super( message );
	}
}
