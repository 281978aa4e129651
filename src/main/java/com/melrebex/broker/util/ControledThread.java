/*
 * Base for a restartable worker that calls execute repeatedly on its own thread until stopped.
 * start waits up to ten seconds for a previous run to end, calls doStart, then creates and starts
 * the thread through ThreadFactory while holding the object's lock. run loops prepare, execute and
 * finish while alive is set, then clears thread and closing and wakes waiters. stop clears alive,
 * calls doStop and wakes the worker, then waits up to ten seconds for the exit. Each step
 * broadcasts a ControledThreadEvent.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadFactory;
import com.melrebex.broker.logging.CommonLogGW;

public abstract class ControledThread implements Runnable{
	/**
	 * One listener shared by every instance, registered once in the static block. It turns only
	 * the three start-failure events into messages and ignores all other types.
	 */
	private final static BroadcastEventListener listener = new ControledThreadEvent.Listener() {
		@Override
		protected void fire(ControledThreadEvent event) {
			ControledThread tmp = event.getTypedAttribute(ControledThreadEvent.KEY_THREAD, ControledThread.class);
			switch (event.getType()) {
				case ControledThreadEvent.EVENT_FAIL_START_CLOSING :
					ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("this.thread.is.under.closing", tmp.name));
					break;
				case ControledThreadEvent.EVENT_FAIL_START_ALREADY_START :
					ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("already.start.thread", tmp.name));
					break;
				case ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE :
					ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("thread.is.not.null.but.alive.?", tmp.name));
					break;
			}
		}
	};
	static {
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}
	/**
	 * alive is the flag run's loop checks. closing is set from inside stop until the worker thread
	 * exits.
	 */
	boolean alive = false, closing = false;
	public final boolean isClosing() {
		return closing;
	}
	Thread thread = null;
	final boolean broadcastError;
	protected ControledThread(boolean broadcastError) {
		// The name starts null, so start refuses to run until setName is called. The thread is a
		// daemon and not transactional.
		this(null, false, true, broadcastError);
	}
	protected ControledThread(String name, boolean transaction, boolean deamon, boolean broadcastError) {
		this.name = name;
		this.transaction = transaction;
		this.deamon = deamon;
		this.broadcastError = broadcastError;
	}
	public final boolean isAlive() {
		return alive;
	}
	String name;
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	boolean transaction;
	public final boolean isTransaction() {
		return transaction;
	}
	public final void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}
	boolean deamon;
	public final boolean isDeamon() {
		return deamon;
	}
	public final void setDeamon(boolean deamon) {
		this.deamon = deamon;
	}
	
	
	/**
	 * Start-failure events are dropped unless broadcastError was set; every other type is always
	 * fired.
	 */
	protected final void event(final int type, Object arg) {
		switch (type) {
			case ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE : 
			case ControledThreadEvent.EVENT_FAIL_START_ALREADY_START :
			case ControledThreadEvent.EVENT_FAIL_START_CLOSING :
				if (!broadcastError) return;
		}
		ControledThreadEvent.fire(type, this, arg);
	}
	protected void waitFor(long timeout) {
		Reflector.delay(this, timeout);
	}
	/**
	 * notifyAll under the object's lock releases any caller waiting on this instance, such as
	 * start, stop or waitThreadExit.
	 */
	public void wakeup() {
		synchronized (this) {
			notifyAll();
		}
	}
	/**
	 * Ten seconds, in milliseconds.
	 */
	private static final long CLOSING_WAIT_INTERVAL = 10000;
	public final void start() {
		// A null name is reported through ExceptionGW, and the thread is not started.
		if (name == null) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("thread.name.is.null"));
			return;
		}
		if (alive) return;
		long waitLimit = System.currentTimeMillis() + CLOSING_WAIT_INTERVAL;
		// Waits for an earlier run to finish closing. After ten seconds it goes on anyway, and the
		// checks below then report the start failure.
		while (closing || thread != null) {
			long time = waitLimit - System.currentTimeMillis();
			if (time <= 0) break;
			waitFor(time);
		}
		// doStart runs before the checks under the lock, so it runs even when this start then
		// fails.
		doStart();
		event(ControledThreadEvent.EVENT_START, null);
		
		// State is checked again under the lock because it may have changed during the wait. alive
		// is set before thread.start so that run's first check sees it.
		synchronized (this) {
			if (closing) {
				event(ControledThreadEvent.EVENT_FAIL_START_CLOSING, null);
				return;
			}
			if (thread != null) {
				event(ControledThreadEvent.EVENT_FAIL_START_ALREADY_START, null);
				return;
			}
			if (alive) {
				event(ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE, null);
				return;
			}
			this.alive = true;
			thread = ThreadFactory.getThread(transaction, this, name); 
			thread.setDaemon(deamon);
			thread.start();
		}
		event(ControledThreadEvent.EVENT_START_COMPLETE, null);
	}
	protected abstract void doStart();
	public final void stop() {
		// A call made while a stop is already in progress returns at once.
		if (closing) return;
		// Clearing alive first makes run's loop exit after its current pass.
		this.alive = false;
		event(ControledThreadEvent.EVENT_STOP, null);
		synchronized (this) {
			closing = true;
			doStop();
			wakeup();
			// If no thread is running, nothing will reset closing later, so it is cleared here.
			// Otherwise run clears it on exit.
			if (thread == null) closing = false;
		}
		Reflector.delay(null, 10);
		long waitLimit = System.currentTimeMillis() + CLOSING_WAIT_INTERVAL;
		// Rechecks thread under the lock until the ten-second limit. run's final block sets thread
		// to null and notifies this object.
		while (waitLimit > System.currentTimeMillis()) {
			synchronized (this) {
				if (thread == null) break;
				long time = waitLimit - System.currentTimeMillis();
				if (time <= 0) break;
				Reflector.delay(this, time);
			}
		}
		// A thread still set after the wait yields EVENT_FAIL_STOP_WAIT_FAIL instead of
		// EVENT_STOP_COMPLETE.
		if (thread != null) {
			event(ControledThreadEvent.EVENT_FAIL_STOP_WAIT_FAIL, null);
		} else {
			event(ControledThreadEvent.EVENT_STOP_COMPLETE, null);
		}
	}
	/**
	 * Waits at most once for up to timeout, then reports whether the worker has cleared its
	 * thread.
	 */
	public final boolean waitThreadExit(long timeout) {
		if (thread != null) waitFor(timeout);
		if (thread == null) return true;
		return false;
	}
	/**
	 * initialize runs once per run before the loop; prepare and finish run around each execute.
	 */
	protected void initialize() {}
	protected void prepare() {}
	protected void finish() {}
	protected abstract void doStop();
	protected abstract void execute() throws Throwable;
	
	@Override
	public final void run() {
		event(ControledThreadEvent.EVENT_EXECUTE, null);
		initialize();
		// An exception from prepare or execute is fired as an event and logged, and the loop keeps
		// going. finish runs on every pass, and its errors are handled the same way. The loop ends
		// only when alive is false at the top.
		while (true) {
			if (!alive) break;
			try {
				event(ControledThreadEvent.EVENT_EXECUTE_PREPARE, null);
				prepare();
				event(ControledThreadEvent.EVENT_EXECUTE_START, null);
				execute();
				event(ControledThreadEvent.EVENT_EXECUTE_SUCCESS, null);
			} catch (Throwable thw) {
				event(ControledThreadEvent.EVENT_EXECUTE_ERROR, thw);
				CommonLogGW.error(ResourceContext.getBundledMessage("error.during.execute", name), thw);
			} finally {
				try {
					finish();
				} catch (Throwable f_thw) {
					event(ControledThreadEvent.EVENT_FINISH_ERROR, f_thw);
					CommonLogGW.error(ResourceContext.getBundledMessage("error.during.finish", name), f_thw);
				}
			}
		}
		// Clearing thread and closing under the lock, then waking waiters, is what ends the waits
		// in start and stop.
		synchronized (this) {
			thread = null;
			closing = false;
			wakeup();
		}
		event(ControledThreadEvent.EVENT_THREAD_EXIT, null);
	}
}
