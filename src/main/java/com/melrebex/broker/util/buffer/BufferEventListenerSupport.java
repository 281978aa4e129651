/*
 * Keeps the listeners of one buffer and passes each event to every listener, in registration
 * order, with that buffer as the source. add and remove synchronize on this object; the event
 * methods read the list without locking.
 */
package com.melrebex.broker.util.buffer;

import java.util.ArrayList;

/**
 * バッファのイベントを登録済みのリスナへ通知します。
 */
public final class BufferEventListenerSupport {

  final IBuffer handler;

  final ArrayList<IBufferEventListener> listeners =
     new ArrayList<IBufferEventListener>();

  public BufferEventListenerSupport(IBuffer _handler) {
    this.handler = _handler;
  }

  final synchronized void add(IBufferEventListener listener) {
    // A listener that is already registered is not added again.
    if (listeners.contains(listener)) return;
    listeners.add(listener);
  }

  final synchronized void remove(IBufferEventListener listener) {
    listeners.remove(listener);
  }

  public final void event(int type) {
    ArrayList<IBufferEventListener> eList = listeners;
    int size = eList.size();
    IBufferEventListener target = null;
    for (int i = 0; i < size; i++) {
      target = eList.get(i);
      target.event(handler, type);
    }
  }

  public final void eventWithMessage(int type, Object message) {
    ArrayList<IBufferEventListener> eList = listeners;
    int size = eList.size();
    IBufferEventListener target = null;
    for (int i = 0; i < size; i++) {
      target = eList.get(i);
      target.eventWithMessage(handler, type, message);
    }
  }

}
