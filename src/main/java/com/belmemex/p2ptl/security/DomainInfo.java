package com.belmemex.p2ptl.security;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import jxta.security.impl.hash.MD5Hash;

/**
* <code>DomainInfo</code> is used for passing essential information to the
* class instance controlling the domain. Is very important that those
* credentials are shredded soon after unauthorized threads have drawn the 
* needed data.
* 
* @see com.belmemex.p2ptl.domain.Domain
*/
public final class DomainInfo {

	/**
	* Credentials for the domain. 
	* @param name <code>String</code> is the unique name for the domain.
	* @param principal <code>char[]</code> is the user name for the 
	* 	authentication procedure. Must be in extent: 
	* 	{@value com.belmemex.p2ptl.security.DomainInfo#MSL}..<i>n</i>.
	* @param password <code>char[]</code> is the password for the 
	* 	authentication. Must be in extent:
	* 	{@value com.belmemex.p2ptl.security.DomainInfo#MSL}..<i>n</i>.
	* @param description <code>String</code> is the legal notice for the domain.
	*   An arbitrary content can be attach.
	*/
	public DomainInfo (String name, char [] principal
			, char [] password, String description) {
		TLErrMessage.throwNullPointerException(name);
		TLErrMessage.throwNullPointerException(password);
		TLErrMessage.throwNullPointerException(principal);
		if ((password.length < MSL) 
				|| (principal.length < MSL)
				|| (name.length() < MSL)) 
			TLErrMessage.throwRuntimeException(TLErrMessage.INVALID_SECUREINFO);
		this.name = new String(name);
		this.password = password;
		this.principal = principal;
		if (description != null) {
			this.desc = new String(description);
		}
	}
	

	/**
	* Shreds all cached credentials.
	*/
	protected void finalize() throws Throwable  {
		shred();
		super.finalize();
	}
	
	/**
	* Returns the domain name thaw was setted on construction.
* @return <code>String</code> that holds the domain name. The value will not be null.
	*/
	public String getName() {
		return name;
	}

	/**
	* Returns the user password thaw was setted during construction.
* @return the <code>char[]</code> that holds the user password.
	*/
	public char[] getPassword() {
		return password;
	}

	/**
	* Returns the user name thaw was setted during construction.
* @return the <code>char[]</code> that holds the user name.
	*/
	public char[] getPrincipal() {
		return principal;
	}
	
	/**
	* Returns the login notice thaw was setted during construction.
* @return the <code>String</code> that holds the login notice.
	*/
	public String getDescription() {
		return desc;
	}
	
	
	/**
	* Returns the seed for crypto key. The content is just a reference.
	* @return the byte array that that corresponds to transformation.
	*/
	public byte[] getSeed() {
		if ((seed == null) && (principal != null) && (password != null)) {
			int nl = name.length();
			int pl = principal.length;
			int pw = password.length;
			byte[] buff = new byte[nl + pl + pw];
			int i = 0;
			for (int j = 0; j < nl; j++, i++) {
				buff[i] = (byte) name.charAt(j);
			}
			for (int j = 0; j < pl; j++, i++) {
				buff[i] = (byte) principal[j];
			}
			for (int j = 0; j < pw; j++, i++) {
				buff[i] = (byte) password[j];
			}
			MD5Hash hash = new MD5Hash();
			seed = new byte[hash.getDigestLength()];
			hash.doFinal(buff, 0, buff.length, seed, 0);
			for (int j = 0; j < buff.length; j++) buff[j] = 0;
			Logger.trace(this, "Domain seed generated");
		}
		return seed;
	}
	
	
	
	/**
	* Trying to erase every data in memory, relevant to the authentication
	* procedure.
	*/	
	public void shred() {
		if (password != null) {
			for(int i = 0; i < password.length; i++)	password[i] = 0;
		}		
		if (principal != null) {
			for(int i = 0; i < principal.length; i++)	principal[i] = 0;
		}
		seed = null;
		password = null;
		principal = null;
	}

	/**
	* Domain desciption.
	*/
	private String desc = ""; 

	/**
	* Name of the domain.
	*/	
	private String name = null;

	/**
	* Password for the domain.
	*/	
	private char password[] = null;

	/**
	* User name for the domain. 
	*/
	private char principal[] = null;

	/**
	* Key seed from domain credentials.
	*/
	private volatile byte[] seed = null;
	
	/**
	 * Minimal length for the TL credentials.
	 */
	private static final int MSL = 8;
	
}
