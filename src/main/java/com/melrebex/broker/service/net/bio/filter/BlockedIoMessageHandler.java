/*
 * Hands each received message to the blocking session itself, and interrupts the session whenever
 * the filter chain reports an exception.
 */
package com.melrebex.broker.service.net.bio.filter;

import com.melrebex.broker.service.net.bio.BlockedIoSession;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.MessageHandlerAdapter;

public final class BlockedIoMessageHandler extends MessageHandlerAdapter<Object>
{
	protected final boolean messageArrive(IoSession session, Object msg) throws Throwable {
		// The cast requires every session routed here to be a BlockedIoSession; its boolean answer
		// is returned unchanged.
		return((BlockedIoSession)session).messageArrived(msg);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable thw) {
		session.interrupt();
		super.exceptionCaught(session, thw);
	}
}
