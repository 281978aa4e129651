/*
 * Runs one queued selector event on a pool thread and dispatches on the item's type code to
 * accept, read, write or connect handling for non-blocking sockets. Each handler ends by handing
 * the channel back to the session processor through registAcceptOperation, readComplete,
 * writeComplete, connectComplete or registConnectOperation, so the channel can be selected again.
 * A failure that leaves a handler goes to the session's event listener when the attachment is a
 * socket session.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.CommBufferContainerService;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoSessionImpl;
import com.melrebex.broker.service.net.nio.transport.socket.NonBlockedServerSocketAcceptor;
import com.melrebex.broker.service.net.nio.transport.socket.NonBlockedSocketSession;
import com.melrebex.broker.service.net.nio.transport.socket.NonBlockedSocketUtil;
import com.melrebex.broker.service.net.transport.socket.SocketServiceInfo;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SelectableChannelInvoker extends ExecutorPoolInvoker<SelectableChannelItem> {
	SelectableChannelInvoker() {
		super(SelectableChannelItem.class);
	}

	public final void invoke(final SelectableChannelItem item) {
		try {
			// 1: accept, 2: read, 3: write, 4: connect
			switch (item.type) {
			case 2:
				communicate(item.channel, item.attach, true);
				break;
			case 4:
				connect(item.channel, item.attach);
				break;
			case 1:
				accept(item.channel, item.attach);
				break;
			case 3:
				communicate(item.channel, item.attach, false);
				break;
			default:
				// Any other type code is passed to ExceptionGW.filterMessage with a bundled
				// message that names the code.
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("unknown.type", String.valueOf(item.type)));
				break;
			}
		} catch (Throwable thw) {
			// Only session attachments get an exceptionCaught callback. For accept items the
			// attachment is a SocketServiceInfo, so an error that escapes accept is not reported
			// here.
			if (item.attach instanceof NonBlockedSocketSession) {
				NonBlockedSocketSession session = (NonBlockedSocketSession) item.attach;
				session.getConfig().getEventListener().exceptionCaught(session, thw);
			}
		}
	}

	@Override
	protected String getDescription(SelectableChannelItem job) {
		return String.valueOf(job);
	}

	private final void connect(SelectableChannel channel, Object attach) throws Throwable {
		SocketChannel ch = (SocketChannel) channel;
		NonBlockedSocketSession session = (NonBlockedSocketSession) attach;

		// finishConnect returns true once the connection is established. On false the connect is
		// still pending, so connect interest is registered again and the item comes back later.
		if (ch.finishConnect()) {
			session.getProcessor().connectComplete(session);
		} else {
			session.getProcessor().registConnectOperation(session.channel, session);
		}
	}

	private final void accept(SelectableChannel channel, Object attach) throws Throwable {
		ServerSocketChannel ssc = (ServerSocketChannel) channel;
		SocketServiceInfo serviceInfo = (SocketServiceInfo) attach;
		NonBlockedServerSocketAcceptor acceptor = (NonBlockedServerSocketAcceptor) serviceInfo.getService();
		IoServiceConfig config = acceptor.getServiceConfigFor(serviceInfo);
		NonBlockedSessionProcessor processor = acceptor.getContainer().getSessionProcessor();

		try {
			// Drains every pending connection in one pass. On a non-blocking server channel,
			// accept returns null when no connection is waiting, and that ends the loop.
			while (true) {
				SocketChannel ch = ssc.accept();
				if (ch == null)
					return;

				// Each accepted channel is made non-blocking before the session wraps it, because
				// selector registration requires non-blocking mode.
				ch.configureBlocking(false);
				NonBlockedSocketSession session = null;
				try {
					session = new NonBlockedSocketSession(acceptor, config, ch, processor);
					processor.acceptComplete(session);
				} catch (Throwable thw) {
					// A failure while building or completing one session is reported and that
					// session is closed, and the loop goes on to the next connection. session is
					// still null here if the constructor threw.
					config.getEventListener().exceptionCaught(session, thw);
					ObjectFinalizer.close(session);
				}
			}
		} finally {
			// Accept interest is re-registered in finally, so the server channel stays watched
			// even when accept throws.
			processor.registAcceptOperation(ssc, serviceInfo);
		}
	}

	private final void communicate(SelectableChannel channel, Object attach, boolean read) throws Throwable {
		SocketChannel ch = (SocketChannel) channel;
		NonBlockedSocketSession session = (NonBlockedSocketSession) attach;

		// 세션이 만료된 경우 여기서 끝내도록 한다.
		if (!NonBlockedSocketUtil.checkSession(ch, session)) {
			ObjectFinalizer.close(session);
			return;
		}

		if (read) {
			// 읽기 작업
			CommBufferContainerService cs = CommBufferContainerService.getService();
			ByteBuffer buf = null;
			CommunicationBuffer commBuffer = null;

			try {
				buf = cs.getByteBuffer();
				commBuffer = cs.getCommBuffer();
				int numRead = 0;

				// Reads until read returns 0 (nothing more for now) or -1 (end of stream). Each
				// chunk is copied into commBuffer and buf is cleared for reuse. For example, reads
				// of 100, 40 and then 0 leave 140 bytes in commBuffer.
				while ((numRead = ch.read(buf)) > 0) {
					buf.array();
					commBuffer.loadByteArray(buf.array(), 0, numRead);
					buf.clear();
				}

				// 상대편이 연결을 끊은 경우 세션을 닫는다.
				// (data read with the end of stream goes on first; the end is read again at the next read)
				if (numRead < 0 && commBuffer.getRemain() == 0) {
					ObjectFinalizer.close(session);
					return;
				}

				IoSessionImpl.transferRead(session, commBuffer);
				IoSessionImpl.transferMessage(session, commBuffer);
			} catch (Throwable thw) {
				session.getConfig().getEventListener().exceptionCaught(session, thw);
			} finally {
				// This cleanup also runs on the early return for end of stream and after a caught
				// error. It returns both pooled buffers, ends the read transaction and notifies
				// the processor, so the session is never left inside a read transaction.
				cs.recycleByteBuffer(buf);
				cs.recycleCommBuffer(commBuffer);
				session.getTrafficMask().endReadTransaction();
				session.getProcessor().readComplete(session);
			}
		} else {
			try {
				//쓰기 작업 수행
				session.asyncWrite();
			} finally {
				//쓰기 트랜잭션 종료
				session.getTrafficMask().endWriteTransaction(false);
				// writeComplete runs even when asyncWrite throws. The exception then reaches the
				// catch in invoke after this finally has run.
				session.getProcessor().writeComplete(session);
			}
		}
	}
}
