/*
 * No-op versions of both listener callbacks, so a subclass overrides only the ones it needs.
 */
package com.melrebex.broker.util.buffer;

/**
 * 何もしないリスナのデフォルト実装
 */
public abstract class BufferEventListenerAdapter implements IBufferEventListener {

  public void event(IBuffer source, int type) {

  }

  public void eventWithMessage(IBuffer source, int type, Object message) {

  }

}
