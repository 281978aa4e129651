package com.melrebex.broker.util;

import java.lang.reflect.Array;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list: every change copies the backing array, so readers and
 * iterators work on a snapshot and never meet a concurrent modification.
 */
public final class AsyncList<T> extends CopyOnWriteArrayList<T> {

	private static final long serialVersionUID = 4508736235208157924L;

	/**
	 * Removes the elements from index from (inclusive) to index to
	 * (exclusive).
	 */
	public final void removeRange(int from, int to) {
		// subList throws IndexOutOfBoundsException unless 0 <= from <= to <= size. Clearing it
		// removes the whole range with a single array copy.
		subList(from, to).clear();
	}

	/**
	 * Appends all elements of the array.
	 */
	public final void addAll(T[] array) {
		ListUtilities.add(this, array);
	}

	/**
	 * @return a typed array snapshot of the current elements
	 */
	@SuppressWarnings("unchecked")
	public final T[] getCachedArray(Class<T> type) {
		// The zero-length array gives toArray the runtime type, so it allocates a T[] of exactly
		// the current size instead of an Object[].
		return toArray((T[]) Array.newInstance(type, 0));
	}
}
