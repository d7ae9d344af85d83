package com.brilerix.ticommon.tiutil;

/**
 * Hex text of bytes, two uppercase digits per byte; parsing accepts both cases.
 */
public class TiHelperHex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String getHexString(byte[] bytes) {
		if (bytes == null)
			return null;

		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Null for null text; an odd length or a non-hex digit throws IllegalArgumentException.
	 */
	public static byte[] getBytes(String hex) {
		if (hex == null)
			return null;
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length: " + hex.length());

		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i)
			bytes[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
		return bytes;
	}

	private static int digit(char c) {
		int value = Character.digit(c, 16);
		if (value < 0)
			throw new IllegalArgumentException("Not a hex digit: " + c);
		return value;
	}
}
