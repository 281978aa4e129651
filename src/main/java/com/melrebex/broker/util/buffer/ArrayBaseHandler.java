/*
 * Array-backed core shared by the stack and the queue. Entries live in arrays between a
 * subclass-defined start and pushIndex, all guarded by one lock. push asks the subclass for space,
 * can reject duplicates within the live range, then adds and notifies push waiters. remove finds
 * an entry anywhere in the array and closes the gap. Unbounded mode starts with 8 slots and
 * doubles through duplicateArray; bounded mode allocates exactly limit slots and never grows.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.util.List;

/**
 * 配列ベースなハンドラをハンドリングします。
 * <b>LIFOとFIFO</b>
 * <b>リサイズとリサイズ不可</b>
 * <b>オブジェクトの重複</b> の３軸で構成され、ロックは一つの使いスレッドセーフとします。
 */
public abstract class ArrayBaseHandler<T> extends AbstractHandler<T> {

  /** リムーブ時につねに配列をリビルドします */
  public static final int POLICY_REBUILD_ARRAY_WHEN_REMOVE = 1;

  public static final int DEFAULT_BUFFER_SIZE = 10;

  public static final int DEFAULT_DEPTH = 3;

  /** 値操作排他オブジェクト */
  protected final Object lock = new Object();

  /**  保持エントリスタック本体 */
  protected Object[] arrays = null;

  /** 保持エントリの動的な最大の長さ */
  protected int arrayLength = -1;

  /** 次にエントリを追加する位置 */
  protected int pushIndex = 0;

  /**
   * Bit set of POLICY_ flags, changed only through BitsUtil.
   */
  private int policy = 0;

  /**
   * When true, push rejects a value already present in the live range.
   */
  private final boolean unique;

  protected ArrayBaseHandler(int _limit, boolean _unique) {
    super(_limit);
    unique = _unique;
    if (append) arrays = new Object[8];
    else arrays = new Object[_limit];
    arrayLength = arrays.length;
  }

  protected Object getModifyLock() {
    return lock;
  }

  public final void setPolicy(int pol) {
    policy = BitsUtil.mark(policy, pol);
  }

  public final void removePolicy(int pol) {
    policy = BitsUtil.unmark(policy, pol);
  }

  public final boolean isRegistPolicy(int pol) {
    return BitsUtil.isMarked(policy, pol);
  }

  /**
   * バッファのみリセット。
   */
  protected final void resetBuffer() {
    // Each slot is passed to ObjectFinalizer before it is nulled. Callers reset the indexes
    // themselves.
    for (int i = 0; i < arrays.length; i++) {
      ObjectFinalizer._finalize(arrays[i]);
      arrays[i] = null;
    }
  }

  public T peek() {
    // The empty check runs without the lock; the entry itself is read under it.
    if (size() == 0) return null;
    synchronized (lock) {
      return (T)getNextEntry();
    }
  }

  protected abstract T getNextEntry();

  public final T pop() {
    // size is checked without the lock. removeCurrentValue then takes the lock and handles an
    // entry vanishing in between by returning null.
    if (size() == 0) return null;
    return removeCurrentValue();
  }

  protected abstract T removeCurrentValue();

  public boolean remove(T target) {
    synchronized (lock) {
      // Searches the whole array, not only the live range. Event 7 reports a target that was not
      // found.
      int index = ArrayUtilities.findArrayIndex(arrays, target);
      if (index < 0) {
        eventWithMessage(7, target);
        return false;
      }
      // Removing the last entry clears the buffer, which also resets the indexes to 0.
      if (size() == 1) {
        clear();
        return true;
      }
      try {
        remove(index);
      } finally {
        // Push waiters are notified even though an entry was removed.
        notifyPush();
      }
      return true;
    }
  }

  /**
   * Copies the non-null slots in array order into the given list. It reads the array reference
   * before taking the lock.
   */
  public void dump(List<Object> arrays) {
    Object[] entries = this.arrays;
    int end = entries.length;
    Object entry = null;
    synchronized (getModifyLock()) {
      for (int i = 0; i < end; i ++) {
        entry = entries[i];
        if (entry == null) continue;
        arrays.add(entry);
      }
    }
  }

  protected abstract int getRangeStart();

  protected abstract int getRangeEnd();

  /**
   * 空きがなければtrueを返します。
   * @return boolean
   */
  protected abstract boolean checkSpace();

  public final boolean push(T value) {
    synchronized (lock) {
      // A full buffer raises event 0 and returns false instead of blocking.
      if (checkSpace()) {
        event(0);
        return false;
      }
      int start = getRangeStart();
      int end = getRangeEnd();
      // Duplicates are searched only between getRangeStart and getRangeEnd. A match raises event
      // 6, reports a bundled message, and returns false.
      if (unique && ArrayUtilities.findArrayIndex(arrays, value, start, end) >= 0) {
        eventWithMessage(6, value);
        ExceptionGW.filterMessage(
          131071,
          ResourceContext.getBundledMessage(
                 "unique.constraint.error", value.toString()));
        return false;
      }
      try {
        add(value);
      } finally {
        notifyPush();
      }
      return true;
    }
  }

  protected abstract void add(T value);

  /**
   * Shifts later entries one slot left and clears the old last slot. For example, with pushIndex
   * 4, removing index 1 copies slots 2-3 to 1-2, nulls slot 3 and leaves pushIndex 3. If the copy
   * throws, rebuild compacts instead.
   */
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

  protected abstract void rebuild();

  public boolean contain(T value) {
    synchronized (getModifyLock()) {
      return ArrayUtilities.findArrayIndex(arrays, value) >= 0;
    }
  }

  /**
   * 配列長を２のべき乗で２倍に拡張します。
   * @return boolean 拡張に成功すればtrueを返す
   */
  protected final boolean duplicateArray() {
    // Compares BitsUtil depths of the current and doubled lengths. If they are equal, it logs a
    // fatal overflow and returns false. Otherwise the new length is 1 shifted left by the new
    // depth, and the old slots are copied to the front.
    int oldDepth = BitsUtil.getDepth(arrayLength);
    int newDepth = BitsUtil.getDepth(arrayLength * 2);
    if (oldDepth == newDepth) {
      CommonLogGW.fatal(ResourceContext.getBundledMessage("array.buffer.overflow", DebugStack.make("DEBUG")));
      return false;
    }
    Object[] oArrays = arrays;
    int oArrayLength = arrayLength;
    arrays = new Object[1<<newDepth];
    arrayLength = arrays.length;
    System.arraycopy(oArrays, 0, arrays, 0, oArrayLength);
    return true;
  }

  /**
   * Does nothing; AbstractHandler.finalize calls it.
   */
  public void close() throws IOException {

  }
}
