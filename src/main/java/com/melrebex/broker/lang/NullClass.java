/*
 * Object that stands in for null: equals is true for null or itself, toString gives "null", clone
 * returns itself.
 */
package com.melrebex.broker.lang;

public final class NullClass {
	public void nullMethod() {
	}

	public Void nullField;

	NullClass() {
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null || object == this)
			return true;
		return false;
	}

	@Override
	public final String toString() {
		return "null";
	}

	@Override
	protected final Object clone() {
		return this;
	}

}
