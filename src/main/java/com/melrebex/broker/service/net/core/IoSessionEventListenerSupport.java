/*
 * Adds list control to the listener contract: append, insert at the front, and remove.
 */
package com.melrebex.broker.service.net.core;

public interface IoSessionEventListenerSupport extends IoSessionEventListener {

	void add(IoSessionEventListener listener);

	void addFirst(IoSessionEventListener listener);

	void remove(IoSessionEventListener listener);

}
