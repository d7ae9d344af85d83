package com.brilerix.ticommon.tiutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TiHelperDigest {

	public static final int RANDOM_KEY_LENGTH = 16;

	private static final SecureRandom _random = new SecureRandom();

	/**
	 * The digest of data with a MessageDigest algorithm such as "MD5" or "SHA-1". An unknown
	 * algorithm throws IllegalArgumentException.
	 */
	public static byte[] encode(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] md5(byte[] data) {
		return encode("MD5", data);
	}

	public static byte[] sha1(byte[] data) {
		return encode("SHA-1", data);
	}

	/**
	 * A fresh random key of RANDOM_KEY_LENGTH bytes.
	 */
	public static byte[] getRandomKey() {
		byte[] key = new byte[RANDOM_KEY_LENGTH];
		_random.nextBytes(key);
		return key;
	}
}
