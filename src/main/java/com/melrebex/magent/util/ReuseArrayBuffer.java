/*
 * Bounded FIFO of reusable elements shared between producer and consumer threads. The list is
 * guarded by its own monitor, and two other monitors signal pushes and pops. Every wait is
 * bounded, so a missed notify only delays a loop until its next check. Subclasses add elements
 * through push, which blocks while the buffer is at capacity.
 */
package com.melrebex.magent.util;

import com.melrebex.broker.event.DebugEchoEvent;

import java.util.LinkedList;

public abstract class ReuseArrayBuffer<T> {
	protected final LinkedList<T> arrays = new LinkedList<T>();

	/**
	 * Capacity: push waits while size is at or above this value, so zero or less makes push loop
	 * forever.
	 */
	protected int limit;
	
	public int size() {
		synchronized(arrays) { return arrays.size(); }
	}
	
	public void validation() {}

	public boolean isEmpty() {
		if(DebugEchoEvent.isEnable()) validation();
		synchronized(arrays) { return arrays.size() == 0; }
	}

	public boolean isFull() {
		if(DebugEchoEvent.isEnable()) validation();
		synchronized(arrays) { return arrays.size() >= limit; }
	}

	private final Object push = new Object();

	public final void waitOnPush(long timeout) {
		synchronized(push) {
			try {
				push.wait(timeout);
			} catch (InterruptedException e) { }
		}
	}

	private void notifyPush() {
		synchronized(push) { push.notifyAll(); }
	}
	
	private final Object pop = new Object();

	public final void waitOnPop(long timeout) {
		synchronized(pop) {
			try {
				pop.wait(timeout);
			} catch (InterruptedException e) { }
		}
	}

	private void notifyPop() {
		synchronized(pop) { pop.notifyAll(); }
	}

	public final int getLimit() {
		return limit;
	}

	public void setLimit(int _limit) {
		limit = _limit;
		// Waking both sides lets blocked push and pop loops recheck against the new limit at once.
		notifyPop();
		notifyPush();
	}

	public final void destroy() {
		arrays.clear();
	}

	public final T pop(long timeout) {
		// Deadline in milliseconds; a timeout of zero or less makes the loop exit at once and
		// return null.
		long max = System.currentTimeMillis() + timeout;
		while(max > System.currentTimeMillis()) {
			synchronized(arrays) {
				if(arrays.size() > 0) {
					try {
						return arrays.removeFirst();
					} finally {
						// Wakes producers waiting in push, since a slot has just freed.
						notifyPop();
					}
				}
			}
			// Waits outside the list lock, at most 500 ms per round, for a push notification, then
			// rechecks the deadline.
			waitOnPush(500L);
		}
		return null;
	}
	
	protected abstract long getFullWaitTime(T elm);

	protected final void push(T elm) {
		while(true) {
			synchronized(arrays) {
				if(arrays.size() < limit) {
					try {
						arrays.addLast(elm);
					} finally {
						notifyPush();
					}
					return;
				}
			}
			// The subclass chooses the wait for each element; the loop retries after every wait
			// until space appears.
			waitOnPop(getFullWaitTime(elm));
		}
	}

	/**
	 * Puts an element back at the head so the next pop returns it first. This ignores limit and
	 * sends no notification.
	 */
	public final void pushBack(T elm) {
		synchronized(arrays) {
			arrays.addFirst(elm);
		}
	}

}
