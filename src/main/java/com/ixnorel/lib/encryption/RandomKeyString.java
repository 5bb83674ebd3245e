package com.ixnorel.lib.encryption;

import java.security.SecureRandom;

/**
 * This class implements the methods for the generation of random key
 * strings and random key byte arrays.
 */
public class RandomKeyString {

	private static final String CHARS_LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";
	private static final String CHARS_UPPER_CASE = CHARS_LOWER_CASE.toUpperCase();
	private static final String NUMBERS = "0123456789";
	private static final String SYMBOLS = "!$#*^?+-";

	/**
	 * The pool holds 26 + 26 + 10 + 8 = 70 characters, and nextInt picks each one with equal
	 * chance.
	 */
	private static final String RANDOM_STRING_POOL = CHARS_LOWER_CASE + CHARS_UPPER_CASE + NUMBERS + SYMBOLS;

	private static SecureRandom sRandom = new SecureRandom();

	/**
	 * Generates a random string of the added length
	 * 
	 * @param length
	 * @return
	 */
	public static String generateRandomString(int length) {
		// A length of zero or less throws instead of returning an empty string.
		if (length < 1)
			throw new IllegalArgumentException();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {

			int rndCharAt = sRandom.nextInt(RANDOM_STRING_POOL.length());
			char rndChar = RANDOM_STRING_POOL.charAt(rndCharAt);

			sb.append(rndChar);
		}
		return sb.toString();
	}

	/**
	 * Generates a random byte array of the added length
	 * 
	 * @param length
	 * @return
	 */
	public static byte[] generateRandomByteArray(int length) {
		if (length < 1)
			throw new IllegalArgumentException();
		byte[] randomByteArray = new byte[length];
		sRandom.nextBytes(randomByteArray);
		return randomByteArray;
	}

	

}
