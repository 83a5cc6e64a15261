package com.g2k.api.android.utils;

public class HexConversions {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits a byte, with no separators: {0x04, (byte)0xA1} gives "04A1".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >> 4];
			hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(hex);
	}
}
