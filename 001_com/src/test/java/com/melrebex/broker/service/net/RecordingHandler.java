package com.melrebex.broker.service.net;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.service.net.core.IoSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * message handler of the tests: keeps the messages of its class (element accept) for the test to take
 */
public final class RecordingHandler extends HandlerServiceImpl {

	final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();

	@MemberField(nullable = false)
	String accept = null;

	public static RecordingHandler lookup(String serviceName) {
		return MessageDelegateService.getService().getChildService(serviceName, RecordingHandler.class);
	}

	public Object take() throws InterruptedException {
		return messages.poll(10, TimeUnit.SECONDS);
	}

	@Override
	public boolean isAcceptableType(Class type) {
		try {
			return Class.forName(accept).isAssignableFrom(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void messageArrive(IoSession session, Object message) {
		messages.add(message);
	}

	@Override
	public void messageArriveError(IoSession session, Object message, Throwable thw) {}
}
