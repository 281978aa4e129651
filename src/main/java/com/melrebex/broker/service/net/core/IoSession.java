/*
 * One connection, carrying an id, named attributes, per-session event listeners, and links to the
 * service and configuration that created it. Messages go out as objects through write, while the
 * IoFeature underneath handles transport buffers. The event codes name the kinds of events that
 * listeners receive.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.service.net.filter.IoFilterChain;

import java.io.Closeable;
import java.util.List;

public interface IoSession extends Closeable {

	// DISPOSE
	//
	public static int SESSION_EVENT_DISPOSE = 0;
	// EXCEPTION
	//
	public static int SESSION_EVENT_EXCEPTION = 1;
	// MESSAGE ARRIVE
	//
	public static int SESSION_EVENT_MESSAGE_ARRIVE = 2;
	// MESSAGE SENT
	//
	public static int SESSION_EVENT_MESSAGE_SEND = 3;
	// CLOSE
	//
	public static int SESSION_EVENT_CLOSE = 4;
	// SESSION CREATE
	//
	public static int SESSION_EVENT_CREATE = 5;
	// IDLE
	//
	public static int SESSION_EVENT_IDLE = 6;

	String getSessionId();

	void setSessionId(String sessionId);

	boolean open();

	boolean openJoin(long waitTime);

	/**
	 * 해당 세션이 생성된 Io service. 서비스 제어를 획득할 수 있다
	 * 
	 * @return Io service
	 */
	IoService getService();

	IoServiceConfig getConfig();

	IoFilterChain getIoFilterChain();

	void write(Object message) throws Exception;

	Object getAttribute(String name);

	Object setAttribute(String name, Object value);

	Object removeAttribute(String name);

	boolean containsAttribute(String name);

	IoFeature getIoFeature();

	/**
	 * Lists the names under which attributes are stored, for iteration with getAttribute.
	 */
	List<String> getAttributeKeys();

	boolean isConnected();

	boolean isClosing();

	boolean isClosed();

	long getCreationTime();

	/**
	 * ObjectCodec calls this when an incoming message cannot be decoded.
	 */
	void interrupt();

	SessionTrafficMask getTrafficMask();

	void registEventListener(IoSessionEventListener listener);

	void removeEventListener(IoSessionEventListener listener);

	String getSourceDescription();

	String getDestinationDescription();
}
