/*
 * A service listener that also manages adding and removing other listeners.
 */
package com.melrebex.broker.service.net.core;

public interface IoServiceListenerSupport extends IoServiceListener {

	void addListener(IoServiceListener listener);

	void removeListener(IoServiceListener listener);

}
