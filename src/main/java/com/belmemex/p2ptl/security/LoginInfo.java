package com.belmemex.p2ptl.security;

import com.belmemex.p2ptl.error.TLErrMessage;

/**
* <code>LoginInfo</code> is used for passing credentials for authentication
*	process on the domain. Is very important that those
* credentials are shredded soon after unauthorized threads have drawn the 
* needed data.
* 
* @see com.belmemex.p2ptl.security.IDomainCredentials
*/
public final class LoginInfo {

	/**
	* Credentials for the domain. 
	* @param principal <code>char[]</code> is the user name for the 
	* 	authentication procedure. Must be in extent: 
	* 	{@value com.belmemex.p2ptl.security.LoginInfo#MSL}..<i>n</i>.
	* @param password <code>char[]</code> is the password for the 
	* 	authentication. Must be in extent:
	* 	{@value com.belmemex.p2ptl.security.LoginInfo#MSL}..<i>n</i>.
	*/
	public LoginInfo (char [] principal, char [] password) {
		TLErrMessage.throwNullPointerException(password);
		TLErrMessage.throwNullPointerException(principal);
		if ((password.length < MSL) 
				|| (principal.length < MSL)) TLErrMessage.throwRuntimeException(
				TLErrMessage.INVALID_SECUREINFO);
		this.password = password;
		this.principal = principal;
	}
	

	/**
	* Shreds all cached credentials.
	*/
	protected void finalize() throws Throwable  {
		shred();
		super.finalize();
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
		password = null;
		principal = null;
	}


	/**
	* Password for the domain.
	*/	
	private char password[] = null;

	/**
	* User name for the domain. 
	*/
	private char principal[] = null;

	/**
	 * Minimal length for the TL credentials.
	 */
	private static final int MSL = 8;
}
