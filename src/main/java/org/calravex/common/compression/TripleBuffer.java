package org.calravex.common.compression;

final class TripleBuffer {
	public TripleBuffer(final __Deflater64 deflater64) {
		first = new int[1000];
		second = new int[1000];
		third = new int[1000];
		deflater = deflater64;
	}

	// Enlarges all three buffers.
	static void grow(final TripleBuffer buffer) {
		buffer.first = __Deflater64.grow(buffer.first);
		buffer.second = __Deflater64.grow(buffer.second);
		buffer.third = __Deflater64.grow(buffer.third);
	}

	int[] first;
	int[] second;
	int[] third;

	__Deflater64 deflater;
}
