/*
 * Holds a duplicate-free list of elements and hands out a snapshot array of them, optionally
 * sorted by a comparator. Each change marks the snapshot stale, and get rebuilds it only after a
 * change. Repeated reads therefore share one array, which callers must not modify.
 */
package com.melrebex.broker.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class ArrayDelegator<T> {

    private final ArrayList<T> list = new ArrayList<T>();
    private T[] array = null;
    final Class<T> type;
    final Comparator<T> comparator;
    boolean modify = false;

    public ArrayDelegator(Class<T> clazz) {
        this(clazz, null);
    }

    public ArrayDelegator(Class<T> clazz, Comparator<T> comparator) {
        this.comparator = comparator;
        this.type = clazz;
        // Starts as an empty array of the element type, so get returns a typed empty array before
        // any add.
        this.array = (T[]) Array.newInstance(type, list.size());
    }

    public final void add(T scribe) {
        synchronized (list) {
            if (list.contains(scribe)) {
                return;
            }
            list.add(scribe);
            modify = true;
        }
    }

    public final void remove(T scribe) {
        synchronized (list) {
            list.remove(scribe);
            // Marked modified even when scribe was absent, which forces a rebuild on the next get.
            modify = true;
        }
    }

    public final T[] get() {
        synchronized (list) {
            if (modify) {
                // Each rebuild makes a new array, so arrays returned earlier keep their old
                // contents.
                T[] na = (T[]) Array.newInstance(type, list.size());
                list.toArray(na);
                if (comparator != null) {
                    Arrays.sort(na, comparator);
                }
                array = na;
                modify = false;
            }
        }
        return array;
    }
}
