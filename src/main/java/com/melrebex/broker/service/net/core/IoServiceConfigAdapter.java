/*
 * Base configuration filled from the elements named in its MemberField annotations, with defaults
 * and no-op lifecycle hooks. Validation assembles the session event listener support from the
 * filter chain and the optional message handler. The codec factory is consulted on every encoder
 * or decoder request.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.digest.DigestLoadingObject;
import com.melrebex.broker.service.net.codec.ProtocolCodecFactory;
import com.melrebex.broker.service.net.codec.ProtocolDecoder;
import com.melrebex.broker.service.net.codec.ProtocolEncoder;
import com.melrebex.broker.service.net.core.impl.CommonIoSessionEventListenerSupport;
import com.melrebex.broker.service.net.filter.IoFilterChain;
import com.melrebex.broker.service.net.filter.MessageHandler;

public abstract class IoServiceConfigAdapter extends DigestLoadingObject implements IoServiceConfig {

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public void destroy() {}

	@Override
	public IoSession createEmptySession() throws Exception {
		throw new RuntimeException("unsupport method");
	}

	@Override
	public final int getBufferDepth() {
		return bufferDepth;
	}

	@Override
	public final ProtocolDecoder getDecoder() {
		// Delegates on each call, so the result is whatever the codec factory returns; for
		// ObjectCodecFactory that is null until its validation has run.
		return codecFactory.getDecoder();
	}

	@Override
	public final ProtocolEncoder getEncoder() {
		return codecFactory.getEncoder();
	}

	@Override
	public final IoFilterChain getIoFilterChain() {
		return ioFilterChain;
	}

	@Override
	public long getDefaultWriteTimeOut() {
		return defaultWriteTimeOut;
	}

	@Override
	public final long getDefaultReadTimeOut() {
		return defaultReadTimeOut;
	}

	@Override
	public final long getDefaultWaitTimeOut() {
		return defaultWaitTimeOut;
	}

	@Override
	public final IoSessionEventListenerSupport getEventListener() {
		return eventListener;
	}

	@Override
	public String getConfigDesc() {
		return configDesc;
	}

	@Override
	public String getConfigNote() {
		return configNote;
	}

	/**
	 * validation method
	 * 
	 * @throws Exception
	 */
	@ValidationMethod
	private final void validationIoServiceConfigAdapter() throws Exception {
		// event listener add chain
		//
		if (eventListener == null) {
			// A default support is created only when none was configured. The filter chain is then
			// always added, before the message handler, which is added only if present.
			eventListener = new CommonIoSessionEventListenerSupport();
		}
		eventListener.add(ioFilterChain);
		if (messageHandler != null) {
			eventListener.add(messageHandler);
		}
	}

	// description of service config
	//
	@MemberField(elementName = "desc")
	private String configDesc = null;

	// note of service config
	//
	@MemberField(elementName = "note")
	private String configNote = null;

	/**
	 * Passed on as the buffer depth, and 10 unless configured.
	 */
	@MemberField(elementName = "buffer-depth")
	private int bufferDepth = 10;

	@MemberField(elementName = "codec-factory", nullable = false)
	private ProtocolCodecFactory codecFactory = null;

	@MemberField(elementName = "io-filter-chain", nullable = false)
	private IoFilterChain ioFilterChain = null;

	@MemberField(elementName = "message-handler")
	private MessageHandler messageHandler;

	// default write timeout set
	//
	@MemberField(elementName = "default-write-timeout")
	private long defaultWriteTimeOut = 60000L;

	// default read timeout set
	//
	@MemberField(elementName = "default-read-timeout")
	private long defaultReadTimeOut = 60000L;

	// default wait timeout set
	//
	@MemberField(elementName = "default-wait-timeout")
	private long defaultWaitTimeOut = 60000L;

	/**
	 * Protected so subclasses can reach the support that validation fills. If one is configured,
	 * the filter chain and handler are added to it rather than to a new one.
	 */
	@MemberField(elementName = "event-listener-support")
	protected IoSessionEventListenerSupport eventListener = null;
}
