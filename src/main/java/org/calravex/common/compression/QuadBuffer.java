package org.calravex.common.compression;

final class QuadBuffer {
	public QuadBuffer(final __Deflater64 deflater64) {
		first = new int[1000];
		second = new int[1000];
		third = new int[1000];
		fourth = new int[1000];
		deflater = deflater64;
	}
	
	int[] first;
	int[] second;
	int[] third;
	int[] fourth;
	
	final __Deflater64 deflater;
}
