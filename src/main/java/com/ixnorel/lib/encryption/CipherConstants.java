/*
 * Defines fixed values for the encryption package: session id length in bytes, two secret lengths,
 * standard algorithm names, and the default asymmetric and symmetric algorithm choices built from
 * those names.
 */
package com.ixnorel.lib.encryption;

public class CipherConstants {
	// Generic constants
	/**
	 * Length of session id in bytes
	 */
	public static final int SESSION_ID_LENGTH = 16;
	public static final int PRE_MASTER_SECRET_LENGTH = 32;
	public static final int MASTER_SECRET_LENGTH = 32;
	
	/**
	 * List of cipher algorithms
	 */
	public static final String CIPHER_ALGORITHM_RSA = "RSA";
	public static final String CIPHER_ALGORITHM_DSA = "DSA";
	public static final String CIPHER_ALGORITHM_EC = "EC";
	public static final String CIPHER_ALGORITHM_AES = "AES";
	/**
	 * Names AES in CBC mode with PKCS5 padding, so decryption needs the same initialization vector
	 * that encryption used.
	 */
	public static final String CIPHER_ALGORITHM_AES_CBC_PKCS5 = "AES/CBC/PKCS5PADDING";
	
	/**
	 * Default cipher algorithms
	 */
	public static final String DEFAULT_ASYMMETRIC_CIPHER_ALGORITHM = CIPHER_ALGORITHM_RSA;
	/**
	 * Uses the full CBC transformation rather than plain AES, so symmetric work under this default
	 * needs an IV.
	 */
	public static final String DEFAULT_SYMMETRIC_CIPHER_ALGORITHM = CIPHER_ALGORITHM_AES_CBC_PKCS5;
}
