/*
 * Per-service settings read by sessions: the codec pair, buffer depth, filter chain, default
 * timeouts and event listeners. It also provides a session factory, lifecycle hooks and
 * descriptive text.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.service.net.codec.ProtocolDecoder;
import com.melrebex.broker.service.net.codec.ProtocolEncoder;
import com.melrebex.broker.service.net.filter.IoFilterChain;

public interface IoServiceConfig {

	ProtocolDecoder getDecoder();

	ProtocolEncoder getEncoder();

	int getBufferDepth();

	IoFilterChain getIoFilterChain();

	long getDefaultWriteTimeOut();

	long getDefaultReadTimeOut();

	long getDefaultWaitTimeOut();

	IoSessionEventListenerSupport getEventListener();

	IoSession createEmptySession() throws Exception;

	Object getServiceInfo();

	void start();

	void stop();

	void destroy();

	String getConfigDesc();

	String getConfigNote();

}
