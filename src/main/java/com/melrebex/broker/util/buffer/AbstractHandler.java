/*
 * Base for buffer implementations. It holds the capacity limit, listener support and two monitors:
 * consumers wait on push until something is added, and producers wait on pop until something is
 * removed. A limit of zero or less selects unbounded append mode, in which isFull is always false.
 * Subclasses supply size and the modification lock; the wait methods check size without that lock
 * before delaying on a monitor, which notifyPush or notifyPop wakes.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.Reflector;

/**
 * 通常のバッファの動作手順を分担する基底クラスです。
 */
public abstract class AbstractHandler<T> implements IBuffer<T> {

  protected final Object push = new Object();

  protected final Object pop = new Object();

  /**
   * Capacity taken from the constructor. It only counts when append is false.
   */
  protected final int limit;

  protected final boolean append;

  /**
   * Flag that validateOpen checks; it throws once the flag is true.
   */
  protected boolean close = false;

  protected final BufferEventListenerSupport listenerSupport;

  protected AbstractHandler(int _limit) {
    this.limit = _limit;
    append = (_limit <= 0);
    listenerSupport = new BufferEventListenerSupport(this);
  }

  public void setInOutEventListener(IBufferEventListener listener) {
    listenerSupport.add(listener);

  }

  public void removeInOutEventListener(IBufferEventListener listener) {
    listenerSupport.remove(listener);
  }

  public final void event(int type) {
    listenerSupport.event(type);
  }

  public final void eventWithMessage(int type, Object message) {
    listenerSupport.eventWithMessage(type, message);
  }

  public int getLimit() {
    return limit;
  }

  public boolean isEmpty() {
    synchronized (getModifyLock()) {
      return (size() == 0);
    }
  }

  public boolean isFull() {
    if (append) return false;
    synchronized(getModifyLock()) {
      return size() >= limit;
    }
  }

  protected abstract Object getModifyLock();

  public void notifyPop() {
    synchronized (pop) {
      pop.notifyAll();
    }
  }

  public void notifyPush() {
    synchronized (push) {
      push.notifyAll();
    }
  }

  /**
   * Returns at once when entries exist. Otherwise it delays on the push monitor until notifyPush
   * or the timeout.
   */
  public void waitOnPush(long timeout) {
    if (size() > 0) return;
    Reflector.delay(push, timeout);
  }

  /**
   * Delays only while entries remain, on the pop monitor that notifyPop wakes.
   */
  public void waitOnPop(long timeout) {
    if (size() > 0) Reflector.delay(pop, timeout);
  }

  protected void validateOpen() {
    if (this.close)
      throw new RuntimeException("handler is already closed");
  }

  /**
   * Closes the handler when it is garbage-collected.
   */
  protected void finalize() throws Throwable {
    close();
  }

}
