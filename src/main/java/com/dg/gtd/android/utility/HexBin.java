package com.dg.gtd.android.utility;

/**
 * Hex form of bytes, two upper-case digits per byte.
 */
public class HexBin {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexBin() {
	}

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
