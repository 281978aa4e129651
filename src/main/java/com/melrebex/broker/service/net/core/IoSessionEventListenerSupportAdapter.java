/*
 * Fans each session event out to a listener list held in a CopyOnWriteArrayList, so a dispatch
 * loop walks a snapshot and may run while listeners are added or removed. Every change to the list
 * calls rebuildListeners, which subclasses implement. messageArrived stops at the first listener
 * that returns false and reports false itself.
 */
package com.melrebex.broker.service.net.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * hands every session event on to the registered listeners, in order
 */
public abstract class IoSessionEventListenerSupportAdapter extends IoSessionEventListenerAdapter implements IoSessionEventListenerSupport {

	/**
	 * List order is dispatch order; addFirst puts a listener ahead of all others. The list accepts
	 * duplicates.
	 */
	final CopyOnWriteArrayList<IoSessionEventListener> listeners = new CopyOnWriteArrayList<IoSessionEventListener>();

	// called after the listener list changed
	//
	protected abstract void rebuildListeners();

	@Override
	public void add(IoSessionEventListener listener) {
		listeners.add(listener);
		// Called after every change, including a remove that found nothing.
		rebuildListeners();
	}

	@Override
	public void addFirst(IoSessionEventListener listener) {
		listeners.add(0, listener);
		rebuildListeners();
	}

	@Override
	public void remove(IoSessionEventListener listener) {
		listeners.remove(listener);
		rebuildListeners();
	}

	@Override
	public void sessionCreated(IoSession session) {
		for (IoSessionEventListener listener : listeners) {
			listener.sessionCreated(session);
		}
	}

	@Override
	public void dispose(IoSession session) {
		for (IoSessionEventListener listener : listeners) {
			listener.dispose(session);
		}
	}

	@Override
	public void sessionClosed(IoSession session) {
		for (IoSessionEventListener listener : listeners) {
			listener.sessionClosed(session);
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		for (IoSessionEventListener listener : listeners) {
			listener.sessionIdle(session, status);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		for (IoSessionEventListener listener : listeners) {
			listener.exceptionCaught(session, cause);
		}
	}

	@Override
	public boolean messageArrived(IoSession session, Object message) {
		for (IoSessionEventListener listener : listeners) {
			// Example: with listeners A, B, C where B returns false, C is never called and the
			// caller gets false.
			if (!listener.messageArrived(session, message)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		for (IoSessionEventListener listener : listeners) {
			listener.messageSent(session, message);
		}
	}
}
