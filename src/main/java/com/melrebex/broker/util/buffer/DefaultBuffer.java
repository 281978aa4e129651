/*
 * Holds items in an in-memory list whose monitor guards every change and lets producers and
 * consumers block on it. push always inserts at index 0; with fifo set, peek and pop take the last
 * element, the oldest, giving queue order, otherwise they take index 0, the newest, giving stack
 * order. Every push and pop calls notifyAll, which wakes threads parked in waitOnPop or
 * waitOnPush. A registered listener is told when a push is rejected at the limit.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultBuffer<T> implements IBuffer<T> {
	/**
	 * Maximum element count; zero or negative means unbounded.
	 */
	final int limit;

	final boolean fifo;

	/**
	 * When true, push throws on an element already present according to equals.
	 */
	final boolean constraint;

	private final ArrayList<T> list = new ArrayList<T>();

	public DefaultBuffer(boolean fifo, int limit, boolean constraint) {
		this.limit = limit;
		this.fifo = fifo;
		this.constraint = constraint;
	}

	public void clear() {
		this.list.clear();
	}

	public int getLimit() {
		return this.limit;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public boolean isFull() {
		return false;
	}

	public void notifyPop() {
		synchronized (list) {
			list.notifyAll();
		}
	}

	public void notifyPush() {
		synchronized (list) {
			list.notifyAll();
		}
	}

	public final T peek() {
		// Unlocked quick check; emptiness is checked again under the lock because another thread
		// may pop in between.
		if (isEmpty()) {
			return null;
		}
		synchronized (this.list) {
			int size = list.size();
			if (size == 0) {
				return null;
			}
			T obj = this.fifo ? this.list.get(size - 1) : this.list.get(0);
			return obj;
		}
	}

	public boolean remove(T obj) {
		synchronized (this.list) {
			return this.list.remove(obj);
		}
	}

	public T pop() {
		if (isEmpty()) {
			return null;
		}
		T obj = null;
		synchronized (this.list) {
			int size = list.size();
			if (size == 0) {
				return null;
			}
			try {
				return obj = this.fifo ? this.list.remove(size - 1)
						: this.list.remove(0);
			} finally {
				list.notifyAll();
			}
		}
	}

	/**
	 * On a full bounded buffer this fires EVENT_EXCEED_LIMIT and returns false without adding; the
	 * finally block notifies waiters whether the push succeeded, was rejected or threw.
	 */
	public synchronized boolean push(T obj) {
		boolean flag = false;
		synchronized (this.list) {
			try {
				if (this.constraint && this.list.contains(obj)) {
					throw new RuntimeException(
							new StringBuilder(
									"constraint fail [duplicate instance]:")
									.append(obj.toString()).toString());
				}
				if (limit > 0 && this.list.size() >= this.limit) {
					if (this.listener != null) {
						this.listener.event(this, IBuffer.EVENT_EXCEED_LIMIT);
					}
					return flag;
				}
				if (this.fifo) {
					this.list.add(0, obj);
				} else {
					this.list.add(0, obj);
				}
				return flag = true;
			} finally {
				list.notifyAll();
			}
		}
	}

	public int size() {
		synchronized (this.list) {
			return this.list.size();
		}
	}

	/**
	 * Waits up to timeout ms on the list monitor, with 0 meaning until notified as in Object.wait;
	 * any push, pop or notify call ends the wait, and interruption is swallowed, so callers must
	 * recheck the buffer afterwards.
	 */
	public void waitOnPop(long timeout) {
		synchronized (this.list) {
			try {
				list.wait(timeout);
			} catch (InterruptedException e) {
			}
		}
	}

	public void waitOnPush(long timeout) {
		synchronized (this.list) {
			try {
				list.wait(timeout);
			} catch (InterruptedException e) {
			}
		}
	}

	IBufferEventListener listener = null;

	public void setInOutEventListener(IBufferEventListener listener) {
		this.listener = listener;
	}

	public void removeInOutEventListener(IBufferEventListener listener) {
		this.listener = null;
	}

	public void close() throws IOException {
		ObjectFinalizer.finalizeList(list);
	}

	public void event(int type) {
		if (this.listener == null) {
			return;
		}
		this.listener.event(this, type);
	}

	public void eventWithMessage(int type, Object message) {
		if (this.listener == null) {
			return;
		}
		this.listener.eventWithMessage(this, type, message);
	}

	public boolean contain(Object obj) {
		synchronized (this.list) {
			return this.list.contains(obj);
		}
	}

	/**
	 * Appends a snapshot of the current elements, in internal order, to the caller's list.
	 */
	public void dump(List<Object> list) {
		synchronized (this.list) {
			list.addAll(this.list);
		}
	}
}
