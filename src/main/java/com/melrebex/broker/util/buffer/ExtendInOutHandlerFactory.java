/*
 * Installs itself as the global BufferFactory through load, ignoring the given attributes, and
 * creates array-based queues and stacks, passing true as the second argument for the unique
 * variants, plus file-backed StreamBaseQueue storage queues.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.io.StreamSerializableStub;

import java.io.File;
import java.util.jar.Attributes;

final public class ExtendInOutHandlerFactory extends BufferFactory {
	private static BufferFactory instance = null;

	/**
	 * Each call creates a new factory and replaces the registered one.
	 */
	final static public void load(Attributes attr) {
		instance = new ExtendInOutHandlerFactory();
		BufferFactory.setFactory(instance);
	}

	private ExtendInOutHandlerFactory() {

	}

	protected final IBuffer _getQueue(int size) {
		return new ArrayBaseQueue<Object>(size, false);
	}

	protected final IBuffer _getStack(int size) {
		return new ArrayBaseStack<Object>(size, false);
	}

	protected final IBuffer _getUniqueQueue(int size) {
		return new ArrayBaseQueue<Object>(size, true);
	}

	protected final IBuffer _getUniqueStack(int size) {
		return new ArrayBaseStack<Object>(size, true);
	}

	@SuppressWarnings("unchecked")
	protected final IStorageBuffer _getStorageQueue(
			StreamSerializableStub pureStub, File rawFile, long storeLimit)
			throws Exception {
		return new StreamBaseQueue(pureStub, rawFile, storeLimit);
	}
}
