/*
 * Groups four parallel int arrays, each starting at 1000 entries, with the __Deflater64 passed at
 * construction.
 */
package org.calravex.common.compression;

final class QuadBuffer {
	public QuadBuffer(final __Deflater64 deflater64) {
		newest = new int[1000];
		oldest = new int[1000];
		cursor = new int[1000];
		count = new int[1000];
		deflater = deflater64;
	}
	
	int[] newest;
	int[] oldest;
	int[] cursor;
	int[] count;
	
	final __Deflater64 deflater;
}
