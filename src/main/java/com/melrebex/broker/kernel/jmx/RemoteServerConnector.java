/*
 * Holds one JMX connection delegator to a remote server, either the shared default or a separately
 * created instance. connect discards any previous delegator and registers the broker on a new one,
 * and getConnector connects again before returning it. reconnect retries only when no reconnect is
 * already running on the current thread and the adviser approves the error. Closing the adapter
 * disconnects and clears the delegator.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.jmx.JMXConnectionDelegateBroker;
import com.melrebex.broker.jmx.JMXConnectionDelegator;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.BpelRuntimeEvent;

public final class RemoteServerConnector extends CloseAdapter {

	static final String BPEL_EVENT_NAME = BpelRuntimeEvent.class.getName();
	static final long BPEL_EVENT_AUTOCLOSE = 30000L;

	public static interface ReconnectAdviser {

		boolean reconnectFor(Throwable thw);
	}

	/**
	 * A thread attribute under this key marks a reconnect in progress on the current thread, and
	 * OBJECT is the marker value stored there.
	 */
	private static final String CYCLE_KEY = RemoteServerConnector.class
			.getName().concat("-cycle");
	private static final Object OBJECT;
	static {
		ThreadAttribute.regist(CYCLE_KEY,
				"thread.attribute.index.mbean.connector.cycle");
		OBJECT = new Object();
	}

	/**
	 * The shared connector returned by getDefault; createInstance gives independent ones.
	 */
	private static final RemoteServerConnector instance = new RemoteServerConnector();

	public static RemoteServerConnector getDefault() {
		return instance;
	}
	
	public static RemoteServerConnector createInstance() {
		return new RemoteServerConnector();
	}

	JMXConnectionDelegator connector = null;

	ReconnectAdviser reconnectAdviser = null;

	private RemoteServerConnector() {
		super(false);
	}

	public final void connect(String ip, int port, String contextName,
			JMXConnectionDelegateBroker broker) {
		// Closing this object runs innerClose and disconnect, so any earlier delegator is closed
		// and cleared before a new one replaces it.
		ObjectFinalizer.close(this);
		innerOpen();

		connector = new JMXConnectionDelegator(ip, Integer.valueOf(port)
				.intValue(), contextName,
				RemoteServerConnector.class.getClassLoader());

		connector.registConnectionDelegateBroker(broker);
		connector.connect(false);
	}

	public void setReconnectAdviser(ReconnectAdviser reconnectAdviser) {
		this.reconnectAdviser = reconnectAdviser;
	}

	public JMXConnectionDelegator getConnector() {
		// Connects before every hand-out, so connect must already have created a delegator.
		connector.connect(false);
		return connector;
	}

	/**
	 * Synchronized so that closing and clearing the field happen together.
	 */
	public final synchronized void disconnect() {
		ObjectFinalizer.close(connector);
		connector = null;
	}

	public final String getConnectInfo() {
		return connector.toString();
	}

	public final boolean reconnect(Throwable rootException) {

		// a reconnect already running on this thread must not recurse
		if (ThreadAttribute.getAttribute(CYCLE_KEY) != null) {
			return false;
		}

		// With no adviser set, no error triggers a reconnect.
		if (reconnectAdviser == null) {
			return false;
		}

		if (!reconnectAdviser.reconnectFor(rootException)) {
			return false;
		}

		try {
			// The marker is set before connect(true), so a reconnect started inside that call
			// returns false; finally removes it even when connecting fails or throws.
			ThreadAttribute.setAttribute(CYCLE_KEY, OBJECT);
			if (!connector.connect(true)) {
				return false;
			}
		} catch (Throwable thw) {
			CommonLogGW.error(
					ResourceContext.getBundledMessage("reconnect.error"), thw);
			return false;
		} finally {
			ThreadAttribute.removeAttribute(CYCLE_KEY);
		}
		// True only when connect(true) reported success without throwing.
		return true;
	}

	@Override
	protected final void innerClose() {
		disconnect();
	}
}
