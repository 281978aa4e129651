/*
 * Runs one cycle per execute call: it marks the cycle as working, calls manageAsyncResources under
 * lock and processResources outside it. It then clears the flag, wakes waitForCycleEnd callers and
 * idles on lock for up to 1000 ms unless notifyLock wakes it sooner.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.ControledThread;

public abstract class AsyncResourceControl extends ControledThread {

	protected final Object lock = new Object();
	private final Object wait = new Object();
	boolean working = false;

	protected AsyncResourceControl() {
		super(true);
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doStop() {
	}

	@Override
	protected final void execute() throws Throwable {
		try {
			synchronized (wait) {
				working = true;
			}
			synchronized (lock) {
				manageAsyncResources();
			}
			processResources();
		} finally {
			synchronized (wait) {
				working = false;
				wait.notifyAll();
			}
			synchronized (lock) {
				try {
					lock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Waits once, for up to timeout ms, and returns true only if no cycle is running at that
	 * point, so it can return false.
	 */
	public final boolean waitForCycleEnd(long timeout) {
		synchronized (wait) {
			if (working) {
				try {
					wait.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return !working;
		}
	}

	public final Object getLock() {
		return lock;
	}

	/**
	 * Callers must hold lock, since Object.notifyAll throws IllegalMonitorStateException
	 * otherwise.
	 */
	public final void notifyLock() {
		lock.notifyAll();
	}

	protected abstract void manageAsyncResources();

	protected abstract void processResources();
}
