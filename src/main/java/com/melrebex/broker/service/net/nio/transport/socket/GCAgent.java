/*
 * Background thread that collects sessions to reclaim. On each execute it removes them from the
 * processor's managed set and cancels their socket channels. Other threads add sessions through
 * regist. Every access to the shared entries list is synchronized on the list, and notifyAll wakes
 * the worker.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 등록된 세션을 관리 대상에서 제거하고 소켓 채널을 취소하여 자원을 회수한다.
 */
public final class GCAgent extends ControledThread {
	private static final boolean INNER_DEBUG = false;
	private final ArrayList<NonBlockedSocketSession> entries = new ArrayList<>();
	final NonBlockedSocketProcessor processor;

	GCAgent(NonBlockedSocketProcessor socketProcessor) {
		super(null, false, true, true);
		this.processor = socketProcessor;
	}

	void updateName() {
		setName(processor.container.getServiceName() + "-gc");
	}

	/**
	 * 자원을 회수할 세션을 등록.<br>
	 * 이때 로깅을 통해 디버깅을 지원한다.(세션마다 등록한 스택 정보를 첨가한다.)
	 * @param session
	 */
	final void regist(NonBlockedSocketSession session) {
		// Null sessions and sessions that are already closed are ignored.
		if (session == null || session.isClosed())
			return;

		/* dev:start 세션의 GC 디버깅을 위함 */
		Object stack = session.getAttribute("");
		// A session that already carries a debug stack is logged as registered twice and is not
		// added again, so this path queues each session once.
		if (stack != null) {
			CommonLogGW.debug(ResourceContext.getBundledMessage("gc.already.regist.session", String.valueOf(stack), DebugStack.make("twice.regist.stack")));
			return;
		} else
			session.setAttribute("", DebugStack.make(session.toString()));
		/* dev:end */

		synchronized (entries) {
			entries.add(session);
			entries.notifyAll();
		}
	}

	/**
	 * 자원을 회수할 세션 목록을 등록.
	 * @param session
	 */
	final void regist(List<NonBlockedSocketSession> session) {
		// This list path adds every given session as is, with none of the null, closed or
		// duplicate checks of the single-session regist.
		synchronized (entries) {
			entries.addAll(session);
			entries.notifyAll();
		}
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doStop() {
		synchronized (entries) {
			// Wakes an execute call that is waiting, so the thread can see the stop without
			// waiting out the timeout.
			entries.notifyAll();
		}
	}

	@Override
	protected void execute() throws Throwable {
		synchronized (entries) {
			final ArrayList<NonBlockedSocketSession> list = entries;
			int length = list.size();
			// With nothing queued, waits up to 60000 ms or until notified, then returns so the
			// loop can check again. Sessions added during the wait are handled on the next call.
			if (length == 0) {
				list.wait(60000L);
				return;
			}

			NonBlockedSocketSession session;
			for (int i = 0; i < length; i++) {
				session = list.get(i);
				// The channel is cancelled only when the processor reports that it removed the
				// session from its managed set.
				if (processor.removeManageSession(session))
					processor.cancelSocketChannel(session, session.channel);
			}
			// The lock is held through the whole pass, so regist calls block until it ends, and
			// clearing the list cannot drop a session added meanwhile.
			list.clear();
		}
	}
}
