/*
 * Session base that performs one blocking read or write at a time through its BlockedIoFeature,
 * bracketed by mask transaction calls. processIncoming reads a CommunicationBuffer and passes it
 * to transferRead and then transferMessage. messageArrived queues a message, and
 * popupIncomingMessage takes queued messages out. Exceptions from reads and writes go to the
 * config's exceptionCaught listener rather than to the caller.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoService;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoSessionImpl;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class BlockedIoSessionImpl extends IoSessionImpl implements BlockedIoSession {
	private static final boolean INNER_DEBUG = false;
	protected BlockedIoSessionImpl(
			IoService service, IoServiceConfig config,
			String label) {
		super(service, config, true);
	}

	@Override
	protected final void transferWrite(CommunicationBuffer source) {
		try {
			mask.startWriteTransaction();
	
			// After a successful write, endWriteTransaction runs twice, first with false and then
			// with true in finally; after a failure only the finally call runs, and messageSent is
			// never fired.
			feature.write(source);
			
			mask.endWriteTransaction(false);
			
			getConfig().getEventListener().messageSent(this, source.getAttach());
		}catch(Exception e) {
			getConfig().getEventListener().exceptionCaught(this, e);
		}finally {
			mask.endWriteTransaction(true);
		}
	}
	protected abstract BlockedIoFeature createIoFeature();
	/**
	 * The initializer calls the abstract factory before the subclass constructor body and the
	 * subclass field initializers run, so an override must not rely on the subclass's own fields.
	 */
	private final BlockedIoFeature feature = createIoFeature();
	public InputStream getInputStream() {
		return feature.getInputStream();
	}
	public OutputStream getOutputStream() {
		return feature.getOutputStream();
	}
	public final BlockedIoFeature getIoFeature() {
		return feature;
	}
	
	private final IBuffer messageBuffer
			= BufferFactory.getQueue(-1);

	/**
	 * Checks the connection first, then returns null when no message is queued.
	 */
	public final Object popupIncomingMessage() {
		validateConnection();
		return messageBuffer.pop();
	}
	/**
	 * With waitTime 500 the deadline is now plus 500; each pass reads once and the loop stops on a
	 * message, a disconnect or the deadline. A negative waitTime drops the deadline. Each read
	 * uses the default timeout, so the wait can overrun by up to one read.
	 */
	public final Object popupIncomingMessage(long waitTime) throws Throwable {
		long destTime = System.currentTimeMillis() + waitTime;
		Object message;
		while((message = popupIncomingMessage()) == null) {
			processIncoming();
			if(!isConnected()
					|| (waitTime >= 0
							&& System.currentTimeMillis() >= destTime)) {
				break;
			}
		}
		return message;
	}
	/**
	 * A refused push throws, so the caller sees the failure instead of a silent drop.
	 */
	public final boolean messageArrived(Object message) {
		validateConnection();
		if(messageBuffer.push(message)) {
			return true;
		}
		throw new RuntimeException(ResourceContext.getBundledMessage("message.buffer.overflow"));
	}
	
	/**
	 * Closes the message queue before the superclass cleanup.
	 */
	protected void doClose() {
		ObjectFinalizer.close(messageBuffer);
		super.doClose();
	}
	
	/**
	 * Closes the session if it is garbage collected while still open.
	 */
	@Override
	protected final void finalize() {
		close();
	}
	
	public void processIncoming() {
		processIncoming(-1);
	}
	public void processIncoming(long waitTime) {
		long prev = mask.getReadTimeout();
		CommunicationBuffer readArray = null;
		try {
			
			// A positive waitTime replaces the read timeout for this call only; for example,
			// processIncoming(-1) keeps prev, and finally restores prev in every case.
			mask.setReadTimeout(waitTime > 0 ? waitTime : prev);
			mask.startReadTransaction();
			mask.startReadComm();

			readArray = feature.read(waitTime > 0 ? waitTime : prev);
			
			transferRead(this, readArray);
		}catch(Throwable thw) {
			getConfig().getEventListener().exceptionCaught(this, thw);
		}finally {
			mask.endReadTransaction();
			mask.setReadTimeout(prev);
		}
		
		// A failed or empty read, including one whose exception was reported above, returns here
		// and skips endReadComm and message transfer.
		if(readArray == null || readArray.getRemain() == 0) {
			return;
		}
		
		try {
			mask.endReadComm();
			
			transferMessage(this, readArray);
		}catch(Throwable thw) {
			getConfig().getEventListener().exceptionCaught(this, thw);
			return;
		}finally {
			// The read buffer is closed once message transfer has been attempted, whether it
			// succeeded or failed.
			ObjectFinalizer.close(readArray);
		}
	}
}
