package com.belmemex.p2ptl.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman Key Exchange.
 */
public final class DHKeyExchange {

	/**
	 * Creates a key pair for the first peer.
	 */
	public DHKeyExchange() throws Exception {
		// Alice creates her own DH key pair in the provider's 2048-bit group;
		// the other peer takes the group from her public key (valueOf)
		KeyPairGenerator aliceKpairGen 
				= KeyPairGenerator.getInstance("DH");
		aliceKpairGen.initialize(2048, 
				new SecureRandom());
		KeyPair aliceKpair = aliceKpairGen.generateKeyPair();
		dhParamSpec = ((DHPublicKey)aliceKpair.getPublic()).getParams();
		// Alice creates and initializes her DH KeyAgreement object
		keyAgreement = KeyAgreement.getInstance("DH");
		keyAgreement.init(aliceKpair.getPrivate());
		// Alice encodes her public key, and sends it over to Bob
		encodedPublicKey = aliceKpair.getPublic().getEncoded();
	}
	
	public DHKeyExchange(SecureRandom secureRandom) throws Exception {
		// Create the Diffie-Hellman parameter spec
		dhParamSpec = new DHParameterSpec(S1024M, S1024B);
		
		// Alice creates her own DH key pair with 1024-bit key size
		KeyPairGenerator aliceKpairGen 
				= KeyPairGenerator.getInstance("DH");
		if (secureRandom == null) {
			aliceKpairGen.initialize(dhParamSpec);
		}else {
			aliceKpairGen.initialize(dhParamSpec, 
					secureRandom);
		}
		KeyPair aliceKpair = aliceKpairGen.generateKeyPair();
		// Alice creates and initializes her DH KeyAgreement object
		keyAgreement = KeyAgreement.getInstance("DH");
		keyAgreement.init(aliceKpair.getPrivate());
		// Alice encodes her public key, and sends it over to Bob
		encodedPublicKey = aliceKpair.getPublic().getEncoded();
	}
	
	
	/**
	 * Creates a key pair for the second peer.
	 */
	public static DHKeyExchange valueOf(byte [] pub_key) throws Exception {
		// Bob decodes Alice's public key
		KeyFactory bobKeyFac = KeyFactory.getInstance("DH");
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub_key);
		PublicKey alicePubKey = 
				bobKeyFac.generatePublic(x509KeySpec);
		DHParameterSpec dhParamSpec 
				= ((DHPublicKey)alicePubKey).getParams();
		DHKeyExchange keyExchange = new DHKeyExchange(dhParamSpec);
		keyExchange.publicKey = alicePubKey;
		// Bob creates his own DH key pair
		KeyPairGenerator bobKpairGen = KeyPairGenerator.getInstance("DH");
		bobKpairGen.initialize(dhParamSpec);
		KeyPair bobKpair = bobKpairGen.generateKeyPair();
		// Bob creates and initializes his DH KeyAgreement object
		keyExchange.keyAgreement = KeyAgreement.getInstance("DH");
		keyExchange.keyAgreement.init(bobKpair.getPrivate());
		// Bob encodes his public key, and sends it over to Alice
		keyExchange.encodedPublicKey = bobKpair.getPublic().getEncoded();
		return keyExchange;
	}
	
	
	private DHKeyExchange(DHParameterSpec dhParamSpec) {
		super();
		this.dhParamSpec = dhParamSpec;
	}
	
	
	public void initDhPublicKey(byte [] pub_key) throws Exception {
		KeyFactory aliceKeyFac = KeyFactory.getInstance("DH");
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub_key);
		publicKey = aliceKeyFac.generatePublic(x509KeySpec);
	}
	
	public Key doPhase(boolean lastPhase) throws InvalidKeyException {
		return keyAgreement.doPhase(publicKey, lastPhase);
	}
	
	public SecretKey generateSecret(String algorithm) throws Exception{
		return keyAgreement.generateSecret(algorithm);
	}
	
	
	/**
	 * Returns public key encoded according to X509 standard.
	 */
	public byte [] getEncodedPublicKey() {
		return encodedPublicKey;
	}
	
	public KeyAgreement getKeyAgreement() {
		return keyAgreement;
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	public static final byte [] getEPK() throws Exception{
		if (epk == null) {
			epk = new DHKeyExchange(newEPKRandom()).getEncodedPublicKey();
		}
		return epk;
	}

	/**
	 * The same random stream on every peer, so that every peer rebuilds the key pair behind
	 * getEPK() and can read what was enciphered with its public key.
	 */
	public static SecureRandom newEPKRandom() throws Exception {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(S1024MB);
		return random;
	}
	
	private static final byte [] S1024MB = 
	{(byte)0xfe,(byte)0x88,(byte)0xfd,(byte)0x58
	, (byte)0x4e,(byte)0x49,(byte)0xdf,(byte)0xcd
	,(byte)0x20,(byte)0xbe,(byte)0x9d,(byte)0xe4
	,(byte)0x93,(byte)0x07,(byte)0x36,(byte)0x6b
	,(byte)0x33,(byte)0x6c,(byte)0x3f,(byte)0x0d
	,(byte)0x45,(byte)0x1d,(byte)0x0f,(byte)0x9c
	,(byte)0x88,(byte)0xbf,(byte)0x1c,(byte)0x7c
	,(byte)0x5b,(byte)0x2d,(byte)0x8e,(byte)0xf6
	,(byte)0xf3,(byte)0xc9,(byte)0x23,(byte)0xf0
	,(byte)0x43,(byte)0xf0,(byte)0xa5,(byte)0xfb
	,(byte)0x18,(byte)0x8c,(byte)0x8e,(byte)0xbf
	,(byte)0x55,(byte)0x8c,(byte)0xb8,(byte)0xfd
	,(byte)0x38,(byte)0xd3,(byte)0x34,(byte)0xfd
	,(byte)0x7c,(byte)0x17,(byte)0x57,(byte)0xe3
	,(byte)0xa3,(byte)0x1d,(byte)0xf8,(byte)0x6c		
	,(byte)0xde,(byte)0x33,(byte)0x22,(byte)0xfc
	,(byte)0xb5,(byte)0x2a,(byte)0xff,(byte)0xfc
	,(byte)0xe1,(byte)0xb1,(byte)0xf9,(byte)0x40
	,(byte)0x18,(byte)0x11,(byte)0x8d,(byte)0x7c
	,(byte)0x84,(byte)0xaf,(byte)0x0a,(byte)0x72
	,(byte)0xd6,(byte)0x86,(byte)0xc4,(byte)0x03
	,(byte)0x19,(byte)0xc8,(byte)0x07,(byte)0xe9
	,(byte)0x7a,(byte)0xca,(byte)0x95,(byte)0xec
	,(byte)0xd9,(byte)0x96,(byte)0x9f,(byte)0xab
	,(byte)0xd0,(byte)0x0a,(byte)0x50,(byte)0x9b
	,(byte)0x02,(byte)0x46,(byte)0xd3,(byte)0xf8
	,(byte)0x3d,(byte)0x66,(byte)0xa4,(byte)0x5d
	,(byte)0x41,(byte)0x9f,(byte)0x9c,(byte)0x7c
	,(byte)0xed,(byte)0x89,(byte)0x4b,(byte)0x22
	,(byte)0x19,(byte)0x26,(byte)0xba,(byte)0xab
	,(byte)0xa2,(byte)0xfe,(byte)0xc3,(byte)0x55
	,(byte)0xe9,(byte)0x2f,(byte)0xe8,(byte)0xff
	};
	
	private static final BigInteger S1024M = new BigInteger(1, S1024MB);
		
	private static final BigInteger S1024B = 
                             new BigInteger(BigInteger.valueOf(2).toByteArray());	
        
	private PublicKey publicKey = null;
	private byte [] encodedPublicKey = null;
	private KeyAgreement keyAgreement = null;
	private DHParameterSpec dhParamSpec = null;
	
	private static volatile byte[] epk = null;

	static {
		// Java 17's DH agreement refuses generateSecret("DES") unless this is set.
		System.setProperty("jdk.crypto.KeyAgreement.legacyKDF", "true");
	}
}
