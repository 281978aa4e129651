/*
 * LIFO over the shared array. Entries fill slots from 0 up to pushIndex, push writes at pushIndex
 * and pop takes pushIndex-1, so size equals pushIndex. checkSpace grows the array in unbounded
 * mode, and in bounded mode compacts null slots to make room.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

/**
 * 配列ベースのLIFOを実装します。
 */
public final class ArrayBaseStack<T> extends ArrayBaseHandler<T> {

  private static final boolean INNER_DEBUG = false;

  public ArrayBaseStack(int limit, boolean _unique) {
    super(limit, _unique);
  }

  public final int size() {
    synchronized (getModifyLock()) {
      return pushIndex;
    }
  }

  public void clear() {
    synchronized (lock) {
      resetBuffer();
      pushIndex = 0;
    }
  }

  protected final T removeCurrentValue() {
    synchronized (lock) {
      if (pushIndex == 0) return null;
      try {
        Object rValue = getNextEntry();
        if (rValue == null) return null;
        -- pushIndex;
        arrays[pushIndex] = null;
        return (T)rValue;
      } finally {
        notifyPop();
      }
    }
  }

  protected final void add(T value) {
    arrays[pushIndex++] = value;
  }

  protected boolean checkSpace() {
    if (pushIndex < arrayLength) return false;
    // In bounded mode, rebuild frees room only when null slots exist. For example, limit 3 with
    // all three slots filled stays full.
    if (append && !duplicateArray()) return true;
    rebuild();
    if (pushIndex >= arrayLength) return true;
    return false;
  }

  protected int getRangeEnd() {
    return pushIndex;
  }

  protected int getRangeStart() {
    return 0;
  }

  protected final T getNextEntry() {
    // Runs under the lock with pushIndex above 0. Null top slots are logged and pushIndex is
    // lowered past them; if the stack is exhausted, it is cleared and null is returned.
    Object rValue = arrays[pushIndex - 1];
    while (rValue == null) {
      CommonLogGW.warn(
        ResourceContext.getBundledMessage(
          "target.index.is.null", toString(),
          String.valueOf(pushIndex - 1)));
      pushIndex --;
      if (pushIndex == 0) {
        clear();
        return null;
      }
      rValue = arrays[pushIndex - 1];
    }
    return (T)rValue;
  }

  protected void remove(int index) {
    arrays[index] = null;
    if (isRegistPolicy(POLICY_REBUILD_ARRAY_WHEN_REMOVE)) {
      rebuild();
      return;
    }
    try {
      System.arraycopy(arrays, index + 1, arrays, index, pushIndex - index -1);
      arrays[--pushIndex] = null;
    } catch (Throwable exp) {
      CommonLogGW.error(
        ResourceContext.getBundledMessage(
          "remove.index.system.copy",
          String.valueOf(index),
          String.valueOf(pushIndex)),
        exp);
      rebuild();
    }
  }

  /**
   * Compacts slots 0 to pushIndex and keeps their order. For example, [a, null, b] becomes [a, b]
   * with pushIndex 2.
   */
  protected final void rebuild() {
    int end = size();
    Object[] array = arrays;
    int buffer = 0;
    for (int i = 0; i < end; i++) {
      Object tmp = array[i];
      array[i] = null;
      if (tmp == null) continue;
      array[buffer++] = tmp;
    }
    pushIndex = buffer;
  }

  public final String toString() {
    StringBuffer buffer = null;
    try {
      buffer = ResourceContext.getAppendable();
      buffer.append('[');
      buffer.append("Stack").append(':').append(String.valueOf(arrayLength));
      buffer.append(':').append(String.valueOf(pushIndex));
      buffer.append(']');
      return buffer.toString();
    } finally {
      ResourceContext.recycleAppendable(buffer);
    }
  }
}
