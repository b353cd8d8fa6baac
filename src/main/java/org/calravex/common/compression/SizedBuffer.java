/*
 * Groups three parallel int arrays of a caller-chosen size with the __Deflater64 passed at
 * construction.
 */
package org.calravex.common.compression;

final class SizedBuffer {
	int[] older;
	int[] newer;
	int[] position;
	
	final __Deflater64 deflater;
	
	public SizedBuffer(final __Deflater64 deflater64, final int size) {
		older = new int[size];
		newer = new int[size];
		position = new int[size];
		deflater = deflater64;
	}
}
