package org.calravex.common.compression;

final class IntPair {
	public IntPair(final int size) {
		first = new int[size];
		second = new int[size];
	}
	
	int[] first;
	int[] second;
}
