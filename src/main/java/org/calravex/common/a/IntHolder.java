/*
 * Mutable int box; buildTree writes its smallest non-zero code length here.
 */
package org.calravex.common.a;

public final class IntHolder {
	public IntHolder(final int value) {
		this.value = value;
	}

	public int value;
}
