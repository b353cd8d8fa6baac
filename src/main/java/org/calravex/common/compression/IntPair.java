/*
 * Holds two parallel int arrays of one shared size, indexed together.
 */
package org.calravex.common.compression;

final class IntPair {
	public IntPair(final int size) {
		lengths = new int[size];
		codes = new int[size];
	}
	
	int[] lengths;
	int[] codes;
}
