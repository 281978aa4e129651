/*
 * Static helpers that reorder and insert into a List in place. shiftObjectIndex finds an element,
 * clamps the requested shift with getTargetIndex and passes the move to moveIndex, which swaps
 * neighbours and otherwise removes and reinserts.
 */
package com.melrebex.broker.util;

import java.util.List;

public final class ListUtilities {

  public final static <T> void switchIndex(List<T> list, int source, int target) {
    if (source == target) {
      return;
    }

    T temp = list.get(target);
    list.set(target, list.get(source));
    list.set(source, temp);
  }

  // ---------------------------------------------------------------
  public final static <T> void moveIndex(List<T> list, int source, int target) {
    if (source == target) {
      return;
    }

    int gab = Math.abs(source - target);
    if (gab == 1) {
      switchIndex(list, source, target);
      return;
    }

    // Removing source makes later elements slide down one, so inserting at target leaves the item
    // at index target of the final list: moving 0 to 2 in [a, b, c, d] gives [b, c, a, d].
    T temp = list.remove(source);
    list.add(target, temp);
  }

  // ---------------------------------------------------------------
  public final static <T> void
      shiftObjectIndex(List<T> list, T obj, int amount) {
    if (amount == 0) {
      return;
    }

    int source = list.indexOf(obj);
    int target = getTargetIndex(source, amount, list.size() - 1);

    moveIndex(list, source, target);
  }

  // ---------------------------------------------------------------
  public final static int
      getTargetIndex(int source, int amount, int max) {
    // Clamps source + amount into 0..max, and the two extreme amounts are handled without adding.
    // For example, source 3 with amount -5 gives max(0, -2) = 0, and source 1 with amount 9 and
    // max 3 gives 3.
    return (amount < 0)//
    ? (amount == Integer.MIN_VALUE) ? 0 : Math.max(0, source + amount)
        : (amount == Integer.MAX_VALUE) ? max : Math.min(max, source + amount);
  }

  // ---------------------------------------------------------------
  public final static <T> void add(List<T> list, T obj, int index) {
    if (null == list) {
      throw new RuntimeException("target list list null"); //$NON-NLS-1$
    }

    // Out-of-range indexes are pulled in rather than rejected: a negative index inserts at the
    // front, and size or more appends.
    if (index < 0) {
      list.add(0, obj);
    } else if (index < list.size()) {
      list.add(index, obj);
    } else {
      list.add(obj);
    }
  }

  // ---------------------------------------------------------------
  public final static <T> void add(List<T> list, T[] objs) {
    if (null == objs) {
      return;
    }

    final int len = objs.length;
    for (int i = 0; i < len; i++) {
      list.add(objs[i]);
    }
  }
}
