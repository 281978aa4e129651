/*
 * Opens outgoing non-blocking TCP connections and wraps each in a session driven by the shared
 * session processor. If the connection completes at once, connect dispatches a connect item
 * directly. Otherwise it registers connect interest so the selector finishes the connection later.
 * Either way, completion ends in the invoker's connect handling.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.IoConnectorConfig;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.nio.NonBlockedIoConnector;
import com.melrebex.broker.service.net.nio.NonBlockedIoSession;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessor;
import com.melrebex.broker.service.net.nio.SelectableChannelItem;
import com.melrebex.broker.service.net.transport.socket.SocketIoConnectorAdapter;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class NonBlockedClientSocketConnector extends SocketIoConnectorAdapter implements NonBlockedIoConnector<NonBlockedIoSession> {
	final NonBlockedSessionProcessor<NonBlockedIoSession> processor;

	NonBlockedClientSocketConnector(NonBlockedSessionProcessor<NonBlockedIoSession> sessionProcessor, NonBlockedClientSocketConfig config) {
		setConnectorConfig(config);
		this.processor = sessionProcessor; 
	}

	public final IoSession connect(InetSocketAddress address, InetSocketAddress localAddress, IoConnectorConfig config) throws Exception {
		SocketChannel ch = null;
		NonBlockedSocketSession session = null;

		try {
			ch = SocketChannel.open();
			// Address reuse is set before the optional local bind, because the option must be set
			// before binding to take effect.
			ch.socket().setReuseAddress(true);

			if (localAddress != null)
				ch.socket().bind(localAddress);
			
			ch.configureBlocking(false);

			session = new NonBlockedSocketSession(this, config, ch, processor);

			// On a non-blocking channel, connect returns true only when the connection is
			// established immediately. Otherwise it returns false and the connection stays
			// pending.
			boolean connected = ch.connect(address);
			if (connected) {
				// 접속이 바로 완료된 경우에 대한것을 처리
				processor.dispatchSelectableChannelItem(new SelectableChannelItem(ch, session, NonBlockedSocketConstant.CONNECT));
			} else {
				processor.registConnectOperation(ch, session);
			}

			// The session is returned before the connection has necessarily completed.
			return session;
		} catch (Throwable thw) {
			// On failure the channel and any partly built session are both closed. The error goes
			// to filterThrowable, and null is returned if that call returns.
			ObjectFinalizer.close(ch);
			ObjectFinalizer.close(session);

			ExceptionGW.filterThrowable(thw.getMessage(), thw);
			return null;
		}
	}
}
