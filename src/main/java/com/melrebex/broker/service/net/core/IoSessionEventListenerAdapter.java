package com.melrebex.broker.service.net.core;

import com.melrebex.broker.digest.DigestLoadingObject;

/**
 * no-op defaults of every session event; getName() comes from DigestLoadingObject
 */
public abstract class IoSessionEventListenerAdapter extends DigestLoadingObject implements IoSessionEventListener {

	@Override
	public void sessionCreated(IoSession session) {}

	@Override
	public void dispose(IoSession session) {}

	@Override
	public void sessionClosed(IoSession session) {}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {}

	// false stops the pipe: the message is handled, no further listener is called
	//
	@Override
	public boolean messageArrived(IoSession session, Object message) {
		// By default the message goes on to the next listener. An adapter that consumes messages
		// must override this.
		return true;
	}

	@Override
	public void messageSent(IoSession session, Object message) {}
}
