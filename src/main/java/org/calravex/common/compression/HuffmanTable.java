package org.calravex.common.compression;

/**
 * Canonical decoding table indexed by code value. lengths holds each code's bit length and symbols
 * holds its symbol.
 */
public final class HuffmanTable {
	public int[] lengths;
	public int[] symbols;

	// Resizes the buffer by the given amount; a negative amount truncates it.
	public static byte[] grow(final byte[] buffer, final int amount) {
		final byte[] resized;
		if (amount == 0) {
			resized = buffer;
		} else {
			resized = new byte[buffer.length + amount];
			System.arraycopy(buffer, 0, resized, 0,
					amount > 0 ? buffer.length : resized.length);
		}
		return resized;
	}

	HuffmanTable() {
	}
}
