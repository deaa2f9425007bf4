/*
 * Static conversions between hex strings, byte arrays, character text and fixed six-byte packed
 * BCD.
 */
package br.com.talrezo.gpos720;

public final class HexUtil {
	public static String hexStringToText(final String hexString) {
		StringBuilder ret = new StringBuilder();

		// Each pair of hex digits becomes one char with that code, e.g. "4142" gives "AB"; an odd
		// length makes the last substring call throw.
		for (int i = 0; i < hexString.length(); i += 2)
			ret.append((char)Integer.parseInt(hexString.substring(i, i+2), 16));

		return ret.toString();
	}

	public static String bytesToHex(final byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		for (final byte b : bytes) {
			// Masking with 0xFF makes the byte unsigned, so 0xF0 gives "f0"; a single digit is
			// padded, e.g. 0x0A gives "0a", and the whole result is uppercased.
			final String s = Integer.toHexString(b & 0xFF);
			if (s.length() == 1)
				ret.append("0");
			ret.append(s);
		}

		return ret.toString().toUpperCase();
	}

	public static byte[] hexToBytes(final String s) {
		final String str = s.toLowerCase();
		// Two characters per byte: idx walks the characters while i walks the output, e.g. "1f0a"
		// gives {0x1F, 0x0A}.
		final byte[] bytes = new byte[str.length() >> 1];

		int idx = 0;
		for (int i = 0; i < str.length(); i++) {
			if (idx > str.length() - 1)
				return bytes;

			byte high = (byte) (Character.digit(str.charAt(idx), 16) & 0xff);
			byte low = (byte) (Character.digit(str.charAt(idx + 1), 16) & 0xff);
			bytes[i] = (byte) (high << 4 | low);
			idx += 2;
		}

		return bytes;
	}

	/**
	 * Parses value as hex, then fills bytes 5 down to 1 with two decimal digits each, units in the
	 * low nibble; byte 0 stays zero. E.g. "64" is 100, which gives bytes 00 00 00 00 01 00 and
	 * "000000000100".
	 */
	public static String toPackedBcd(final String value) {
		final byte[] bcd = new byte[6]; /* 6 bytes fixed length */
		int ac = (int) Long.parseLong(value, 16);

		for (int i = 5; i > 0; i--) {
			bcd[i] = (byte) (ac % 10);
			ac /= 10;
			bcd[i] |= (byte) ((ac % 10) << 4);
			ac /= 10;
		}

		return bytesToHex(bcd);
	}

	public static int bcdByteToInt(byte bcdByte) {
		// High nibble is tens and low nibble is units, e.g. 0x25 gives 10*2+5 = 25.
		return 10 * (bcdByte / 16) + bcdByte % 16;
	}
}
