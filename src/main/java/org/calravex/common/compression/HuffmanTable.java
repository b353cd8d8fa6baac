package org.calravex.common.compression;

public final class HuffmanTable {
	public int[] lengths;
	public int[] symbols;

	// Resizes the buffer by the given amount; a negative amount truncates it.
	public static byte[] grow(final byte[] paramBuf, final int comparator) {
		final byte[] paramBuf2;
		if (comparator == 0) {
			paramBuf2 = paramBuf;
		} else {
			paramBuf2 = new byte[paramBuf.length + comparator];
			System.arraycopy(paramBuf, 0, paramBuf2, 0,
					comparator > 0 ? paramBuf.length : paramBuf2.length);
		}
		return paramBuf2;
	}

	private HuffmanTable() {
	}

	HuffmanTable(final byte unused) {
		this();
	}
}
