package com.belmemex.p2ptl.security;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
* <code>EnOutputStream</code> class provides ability of encryption through
* cipher object, for the source output stream. 
* Currently is based on the decoration of the output stream with
* <code>CipherOutputStream</code> object.
*/
public class EnOutputStream extends OutputStream {

	/**
	* Dont forget to init object. 
	*/	
	protected EnOutputStream() {
		super();
	}

	/**
	* Creates the output stream with selected crypter behind the stream. If the
	* cipher is selected, actual stream values will be transformed through the 
	* selected algorithm.
	* @param source <code>OutputStream</code> represents the stream which will
	* 	be used as source for data friendly transformation.
	* @param crypt <code>Cipher</code> holds the transformation for the data.
	* 	Can only use non padding algorithms.
	* @param useCompresion <code>boolean</code> Indicates that the stream 
	* 	compression will be used. Set true for using the compression with open
	* 	stream.
	* @param dontUseCipher <code>boolean</code> Indicates that the source stream
	* is used as is, without cipher or compression. Set false for using the 
	* selected cipher and compression.
	* @throws IOException through decorator construction procedure.
	*/
	public EnOutputStream(OutputStream source, Cipher crypt, 
			boolean useCompresion, boolean dontUseCipher) throws IOException {
		super();
		init(source, crypt, useCompresion, dontUseCipher);
	}

	/**
	* Initializes <code>EnOutputStream</code> object. Only the source is 
	* checked for null.
	* @param source <code>OutputStream</code> represents the stream which will
	* 	be used as source for data friendly transformation.
	* @param crypt <code>Cipher</code> holds the transformation for the data.
	* 	Can only use non padding algorithms. Cipher transformations affects on 
	* 	the source string, so the string must be specialized only for the 
	* 	selected transformation.
	* @param useCompresion <code>boolean</code> Indicates that the stream 
	* 	compression will be used. Set true for using the compression with open
	* 	stream.
	* @param dontUseCipher <code>boolean</code> Indicates that the source stream
	* is used as is, without cipher or compression. Set false for using the 
	* selected cipher and compression.
	* @throws IOException through decorator construction procedure.
	* @see javax.crypto.CipherOutputStream
	* @see java.util.zip.GZIPOutputStream
	*/
	protected void init(OutputStream source, Cipher crypt, 
			boolean useCompresion, boolean dontUseCipher) throws IOException {
		TLErrMessage.throwNullPointerException(source);
		this.outputStream = source;
		if (!dontUseCipher) {
			if (crypt != null) {
				this.outputStream = 
						new CipherOutputStream(this.outputStream, crypt);
			}
			if (useCompresion) {
				this.outputStream = new GZIPOutputStream(this.outputStream);
			}
		}	
		astreams++;
	}


	/**
	* Closes the stream if its still open.
	*/
	protected void finalize() throws Throwable {
		if (outputStream != null) {
			try {
				close();
			} catch (IOException e) {
				Logger.error(this, e);
			}
		}
		super.finalize();
	}
	

	/**
	* Closes stream. Closing a closed stream does nothing.
	* @throws IOException which may occur during closing procedure.
	*/
	public void close() throws IOException {
		if (outputStream == null) {
			return;
		}
		outputStream.close();
		outputStream = null;
		astreams--;
	}

	/**
	* Flushes stream.
	* @throws IOException which may occur during operation procedure.
	*/
	public void flush() throws IOException {
		outputStream.flush();
	}
	
	/**
	* Writes <i>b</i> to stream.
	* @param b <code>byte[]</code> to write.
	* @throws IOException which may occur during operation procedure.
	*/
	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
	}
	
	/**
	* Writes <i>b</i> to stream.
	* @param b <code>byte[]</code> to write.
	* @throws IOException which may occur during operation procedure.
	*/
	public void write(byte[] b) throws IOException {
		outputStream.write(b);
	}


	/**
	* Writes <i>b</i> to stream.
	* @param b <code>int</code> to write.
	* @throws IOException which may occur during operation procedure.
	*/
	public void write(int b) throws IOException {
		outputStream.write(b);
	}
	
	/**
	 * Security streams that are active.
	 */
	private static int astreams = 0;
	
	/**
	* Result output stream which is being returned.
	*/
	protected OutputStream outputStream = null;
}
