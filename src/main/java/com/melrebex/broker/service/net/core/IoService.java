/*
 * A closeable network service with an identity, which notifies registered listeners through its
 * listener support.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.lang.Identity;

import java.io.Closeable;

public interface IoService extends Identity, Closeable {

	void addListener(IoServiceListener listener);

	void removeListener(IoServiceListener listener);

	IoServiceListenerSupport getListenerSupport();
}
