/*
 * Checks the security helpers against fixed expectations: the MD5 digest and its 64-bit prefix, a
 * Diffie-Hellman exchange in which both sides derive the same DES key, rebuilding the EPK key pair
 * from its random, closing an EnOutputStream twice, the minimum lengths of credentials, and how
 * LoginInfo and DomainInfo shred what they hold.
 */
package com.belmemex.p2ptl.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.Test;

public class SecurityTest
{
	private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void hashesAreFixedValues()
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				SecurityUtils.toHexString(SecurityUtils.md5Hash(ABC)));
		// longHash is the first eight bytes of the MD5 above read high byte first: 90 01 50 98 3c
		// d2 4f b0 gives 0x900150983cd24fb0, and convert turns that long back into the same eight
		// bytes in the same order.
		assertEquals(0x900150983cd24fb0L, SecurityUtils.longHash(ABC));
		assertArrayEquals(new byte[] {(byte) 0x90, 1, 0x50, (byte) 0x98, 0x3c, (byte) 0xd2, 0x4f,
				(byte) 0xb0}, SecurityUtils.convert(0x900150983cd24fb0L));
	}

	@Test
	public void twoPartiesReachOneSecret() throws Exception
	{
		DHKeyExchange a = new DHKeyExchange();
		// b is made from a's encoded public key rather than on its own, and the next line checks
		// that the prime in its parameters has 2048 bits.
		DHKeyExchange b = DHKeyExchange.valueOf(a.getEncodedPublicKey());
		assertEquals(2048, ((DHPublicKey) b.getPublicKey()).getParams().getP().bitLength());
		// a takes b's public key only after b exists, and both phases run before either secret is
		// drawn; the two DES keys must then match byte for byte.
		a.initDhPublicKey(b.getEncodedPublicKey());
		a.doPhase(true);
		b.doPhase(true);
		assertArrayEquals(a.generateSecret("DES").getEncoded(),
				b.generateSecret("DES").getEncoded());
	}

	@Test
	public void epkKeyPairIsRebuiltFromItsRandom() throws Exception
	{
		assertArrayEquals(DHKeyExchange.getEPK(),
				new DHKeyExchange(DHKeyExchange.newEPKRandom()).getEncodedPublicKey());
	}

	@Test
	public void enOutputStreamMayBeClosedTwice() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With these arguments the assert shows the bytes reach out unchanged, and the second
		// close must throw nothing.
		OutputStream en = new EnOutputStream(out, null, false, true);
		en.write(ABC);
		en.close();
		en.close();
		assertArrayEquals(ABC, out.toByteArray());
	}

	@Test
	public void credentialsShorterThanEightAreRefused()
	{
		try
		{
			// "short" has five characters, so the constructor must throw a RuntimeException before
			// fail is reached; the empty catch is the pass.
			new LoginInfo("principal".toCharArray(), "short".toCharArray());
			fail("short password accepted");
		}
		catch (RuntimeException expected)
		{
		}
		try
		{
			// The password here has eight characters and only the name "name" has four, so the
			// refusal can come from the name alone.
			new DomainInfo("name", "principal".toCharArray(), "password".toCharArray(), null);
			fail("short domain name accepted");
		}
		catch (RuntimeException expected)
		{
		}
	}

	@Test
	public void loginInfoShredZeroesCredentials()
	{
		char[] principal = "principal".toCharArray();
		char[] password = "password".toCharArray();
		LoginInfo li = new LoginInfo(principal, password);
		li.shred();
		// shred overwrites the caller's own arrays, so the nine- and eight-character arrays end up
		// all zero chars, and the getters then return null.
		assertArrayEquals(new char[9], principal);
		assertArrayEquals(new char[8], password);
		assertNull(li.getPrincipal());
		assertNull(li.getPassword());
	}

	@Test
	public void domainSeedIsMd5OfCredentialsUntilShred()
	{
		char[] password = "password".toCharArray();
		DomainInfo di = new DomainInfo("domainxx", "principal".toCharArray(), password, null);
		// The seed is the MD5 of name, principal and password joined in that order with no
		// separator.
		assertArrayEquals(SecurityUtils.md5Hash("domainxxprincipalpassword".getBytes(
				StandardCharsets.US_ASCII)), di.getSeed());
		di.shred();
		assertArrayEquals(new char[8], password);
		assertNull(di.getSeed());
		assertNull(di.getPrincipal());
	}
}
