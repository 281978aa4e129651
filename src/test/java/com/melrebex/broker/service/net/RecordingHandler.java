/*
 * Test message handler that other tests look up by service name. It accepts only messages whose
 * type is the class named in accept, or a subtype of it, and queues each one as serialized bytes.
 * A test thread then calls take to get a decoded copy, waiting a bounded time.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.service.net.core.IoSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * message handler of the tests: keeps the messages of its class (element accept) for the test to take; kept serialized, as
 * the routing finalizes (clears) each message once handled
 */
public final class RecordingHandler extends HandlerServiceImpl {

	/**
	 * Filled by the I/O thread in messageArrive and drained by take on the test thread; the
	 * blocking queue hands each message across that thread boundary.
	 */
	final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();

	@MemberField(nullable = false)
	String accept = null;

	public static RecordingHandler lookup(String serviceName) {
		return MessageDelegateService.getService().getChildService(serviceName, RecordingHandler.class);
	}

	public Object take() throws Exception {
		// Waits at most ten seconds, so a message that never arrives yields null instead of
		// hanging the test.
		byte[] message = messages.poll(10, TimeUnit.SECONDS);
		return message == null ? null : StreamSerializer.getSerializer().decode(new ByteArrayInputStream(message));
	}

	@Override
	public boolean isAcceptableType(Class type) {
		try {
			// The class named by accept is loaded on every call; a type matches when it is that
			// class or a subtype, so accept naming java.util.Map takes a HashMap.
			return Class.forName(accept).isAssignableFrom(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void messageArrive(IoSession session, Object message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.getSerializer().encode(out, message);
		messages.add(out.toByteArray());
	}

	@Override
	public void messageArriveError(IoSession session, Object message, Throwable thw) {}
}
