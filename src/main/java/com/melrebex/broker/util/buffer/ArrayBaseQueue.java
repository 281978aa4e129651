/*
 * FIFO over the shared array. Live entries sit from popupIndex up to pushIndex; push appends at
 * pushIndex and pop takes from popupIndex. When the two indexes meet, the buffer is cleared back
 * to zero. When pushIndex reaches the array end, checkSpace grows the array if nothing has been
 * popped in unbounded mode, and otherwise compacts the live entries to the front.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

/**
 * 配列ベースのFIFOを実装します。
 */
public final class ArrayBaseQueue<T> extends ArrayBaseHandler<T> {

  /** 次に取り出すエントリ位置。pushIndexに追いつくとリセット */
  protected int popupIndex = 0;

  public ArrayBaseQueue(int _limit, boolean _unique) {
    super(_limit, _unique);
  }

  public final int size() {
    synchronized (getModifyLock()) {
      // Live entries lie between the two indexes, e.g. pushIndex 5 and popupIndex 2 give size 3.
      return pushIndex - popupIndex;
    }
  }

  public void clear() {
    synchronized (lock) {
      resetBuffer();
      pushIndex = 0;
      popupIndex = 0;
    }
  }

  protected final T removeCurrentValue() {
    synchronized (lock) {
      try {
        Object rValue = getNextEntry();
        if (rValue == null) return null;
        arrays[popupIndex] = null;
        popupIndex ++;
        // Clearing when the queue empties resets both indexes to 0, so slots are reused without
        // compaction.
        if (popupIndex == pushIndex) clear();
        return (T) rValue;
      } finally {
        notifyPop();
      }
    }
  }

  protected final T getNextEntry() {
    if (popupIndex == pushIndex) return null;
    Object rValue = arrays[popupIndex];
    // Null slots inside the range are logged and skipped. If the range runs out, the queue is
    // cleared and null is returned.
    while (rValue == null) {
      CommonLogGW.warn(
        ResourceContext.getBundledMessage(
        "target.index.is.null", toString(),
        String.valueOf(popupIndex),
        DebugStack.make("invalid.call")));
      popupIndex ++;
      if (popupIndex >= pushIndex) {
        clear();
        return null;
      }
      rValue = arrays[popupIndex];
    }
    return (T)rValue;
  }

  protected final void add(T value) {
    arrays[pushIndex++] = value;
  }

  protected final boolean checkSpace() {
    if (pushIndex < arrayLength) return false;
    // Grows only in unbounded mode with popupIndex 0; otherwise compacts. For example, bounded
    // limit 4 with pushIndex 4 and popupIndex 2: rebuild moves two entries to slots 0-1, pushIndex
    // becomes 2, and the push succeeds.
    if (popupIndex == 0 && append && !duplicateArray())
      return true;
    rebuild();
    if (pushIndex >= arrayLength) return true;
    return false;
  }

  protected int getRangeEnd() {
    return pushIndex;
  }

  protected int getRangeStart() {
    return popupIndex;
  }

  /**
   * Moves the non-null live entries to the front in order, nulling their old slots, then sets
   * popupIndex to 0 and pushIndex to the count kept.
   */
  protected final void rebuild() {
    int end = size();
    Object[] array = arrays;
    int startAt = popupIndex;
    int buffer = 0;
    for (int i = 0; i < end; i++) {
      Object tmp = array[startAt+i];
      array[startAt+i] = null;
      if (tmp == null) continue;
      array[buffer++] = tmp;
    }
    popupIndex = 0;
    pushIndex = buffer;
  }

  public final String toString() {
    StringBuffer buffer = null;
    try {
      buffer = ResourceContext.getAppendable();
      buffer.append('[');
      buffer.append("Queue").append(':').append(String.valueOf(arrayLength));
      buffer.append(':').append(String.valueOf(pushIndex));
      buffer.append(':').append(String.valueOf(popupIndex));
      buffer.append(']');
      return buffer.toString();
    } finally {
      ResourceContext.recycleAppendable(buffer);
    }
  }
}
