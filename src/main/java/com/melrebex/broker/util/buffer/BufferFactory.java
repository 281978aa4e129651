/*
 * Static entry points that create buffers through a replaceable factory. The default factory
 * builds a DefaultBuffer, passing true for queues and false for stacks, and true as the last
 * argument for unique variants. setFactory swaps the factory for every later call. The storage
 * methods throw RuntimeException unless a subclass overrides them.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.io.StreamSerializableStub;

import java.io.File;

/**
 * バッファの供給元を指定することができます。
 */
public abstract class BufferFactory {

  private static final BufferFactory DEFAULT_FACTORY = new BufferFactory() {
    protected IBuffer _getQueue(int limit) { return new DefaultBuffer(true, limit, false); }
    protected IBuffer _getStack(int limit) { return new DefaultBuffer(false, limit, false); }
    protected IBuffer _getUniqueQueue(int limit) { return new DefaultBuffer(true, limit, true);}
    protected IBuffer _getUniqueStack(int limit) { return new DefaultBuffer(false, limit, true);}
  };

  /**
   * Shared by every static method; setFactory replaces it.
   */
  private static BufferFactory factory = BufferFactory.DEFAULT_FACTORY;

  public static final void setFactory(BufferFactory _factory) {
    factory = _factory;
  }

  public static final BufferFactory getFactory() {
    return factory;
  }

  public static final IBuffer getQueue(int limit) {
    return factory._getQueue(limit);
  }

  public static final IBuffer getStack(int limit) {
    return factory._getStack(limit);
  }

  public static final IBuffer getUniqueQueue(int limit) {
    return factory._getUniqueQueue(limit);
  }

  public static final IBuffer getUniqueStack(int limit) {
    return factory._getUniqueStack(limit);
  }

  public static final IStorageBuffer getStorageQueue(StreamSerializableStub stub, File target, long initialPosition) throws Exception {
    return factory._getStorageQueue(stub, target, initialPosition);
  }

  public static final IStorageBuffer getStorageStack(StreamSerializableStub stub, File target, long initialPosition) throws Exception {
    return factory._getStorageStack(stub, target, initialPosition);
  }

  protected abstract IBuffer _getQueue(int limit);

  protected abstract IBuffer _getStack(int limit);

  protected abstract IBuffer _getUniqueQueue(int limit);

  protected abstract IBuffer _getUniqueStack(int limit);

  protected IStorageBuffer _getStorageQueue(StreamSerializableStub stub, File target, long initialPosition) throws Exception {
    throw new RuntimeException("storage queue is not unsupported");
  }

  protected IStorageBuffer _getStorageStack(StreamSerializableStub stub, File target, long initialPosition) throws Exception {
    throw new RuntimeException("storage stack is not unsupported");
  }
}
