package org.calravex.common.compression;

final class SizedBuffer {
	int[] first;
	int[] second;
	int[] third;
	
	final __Deflater64 deflater;
	
	public SizedBuffer(final __Deflater64 deflater64, final int size) {
		first = new int[size];
		second = new int[size];
		third = new int[size];
		deflater = deflater64;
	}
}
