/*
 * Stands in for the MD5 hash of JXTA's old security library (jxta.security), which JXTA 2.5 no
 * longer ships. Only what DomainInfo uses; the work is handed on to java.security.MessageDigest.
 */
package jxta.security.impl.hash;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash
{
	private final MessageDigest digest;

	public MD5Hash()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * @return the length of an MD5 digest in bytes (16).
	 */
	public int getDigestLength()
	{
		return digest.getDigestLength();
	}

	/**
	 * Writes the MD5 of in[inOff .. inOff+inLen) to out starting at outOff.
	 * @return the number of bytes written.
	 */
	public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
	{
		digest.update(in, inOff, inLen);
		try
		{
			return digest.digest(out, outOff, out.length - outOff);
		}
		catch (DigestException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
