/*
 * Three parallel int arrays, 1000 entries each initially, tied to a __Deflater64.
 */
package org.calravex.common.compression;

final class TripleBuffer {
	public TripleBuffer(final __Deflater64 deflater64) {
		key = new int[1000];
		next = new int[1000];
		child = new int[1000];
		deflater = deflater64;
	}

	// Enlarges all three buffers.
	static void grow(final TripleBuffer buffer) {
		// The fields are reassigned, so re-read them after grow instead of caching old arrays.
		buffer.key = __Deflater64.grow(buffer.key);
		buffer.next = __Deflater64.grow(buffer.next);
		buffer.child = __Deflater64.grow(buffer.child);
	}

	int[] key;
	int[] next;
	int[] child;

	__Deflater64 deflater;
}
