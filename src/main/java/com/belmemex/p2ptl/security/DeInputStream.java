package com.belmemex.p2ptl.security;

import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
* <code>DeInputStream</code> class reads back what <code>EnOutputStream</code>
* wrote: the source stream is deciphered through the cipher object, then
* uncompressed, the reverse of the output side's compression then cipher.
*/
public class DeInputStream extends InputStream
{

	/**
	* Dont forget to init object.
	*/
	protected DeInputStream()
	{
		super();
	}

	/**
	* Initializes <code>DeInputStream</code> object. Only the source is
	* checked for null.
	* @param source <code>InputStream</code> with the transformed data.
	* @param crypt <code>Cipher</code> in decrypt mode, the counterpart of
	* 	the one the data was written with; <code>null</code> reads it as is.
	* @param useCompresion <code>boolean</code> Indicates that the data was
	* 	compressed when written.
	* @throws IOException through decorator construction procedure.
	* @see javax.crypto.CipherInputStream
	* @see java.util.zip.GZIPInputStream
	*/
	protected void init(InputStream source, Cipher crypt,
			boolean useCompresion) throws IOException
	{
		TLErrMessage.throwNullPointerException(source);
		this.inputStream = source;
		if (crypt != null)
		{
			this.inputStream =
					new CipherInputStream(this.inputStream, crypt);
		}
		if (useCompresion)
		{
			this.inputStream = new GZIPInputStream(this.inputStream);
		}
	}

	/**
	* Closes stream.
	* @throws IOException which may occur during closing procedure.
	*/
	public void close() throws IOException
	{
		if (inputStream == null)
		{
			return;
		}
		inputStream.close();
		inputStream = null;
	}

	/**
	* Reads up to <i>len</i> bytes into <i>b</i>.
	* @throws IOException which may occur during operation procedure.
	*/
	public int read(byte[] b, int off, int len) throws IOException
	{
		return inputStream.read(b, off, len);
	}

	/**
	* Reads into <i>b</i>.
	* @throws IOException which may occur during operation procedure.
	*/
	public int read(byte[] b) throws IOException
	{
		return inputStream.read(b);
	}

	/**
	* Reads one byte.
	* @throws IOException which may occur during operation procedure.
	*/
	public int read() throws IOException
	{
		return inputStream.read();
	}

	/**
	* Result input stream which is being read.
	*/
	protected InputStream inputStream = null;
}
