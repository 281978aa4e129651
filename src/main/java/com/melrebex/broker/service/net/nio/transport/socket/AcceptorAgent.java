/*
 * Selector agent for the accept operation. It names its thread with the container's service name
 * plus "-acceptor" and reports any selected key that is not acceptable as one to skip. Its scan
 * and pre-invoke hooks do nothing.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class AcceptorAgent extends SelectorAgent {
	private static final boolean INNER_DEBUG = false;

	public AcceptorAgent(NonBlockedSocketProcessor socketProcessor, Selector selector) {
		super(socketProcessor, selector, NonBlockedSocketConstant.ACCEPT, 16);
	}

	@Override
	void updateName() {
		setName(processor.container.getServiceName() + "-acceptor");
	}

	protected final void scan() {
	}

	protected final boolean checkSkipSelectionKey(SelectionKey key) {
		if (!key.isAcceptable())
			return true;
		return false;
	}

	protected final void beforeInvokeSelectionKey(SelectionKey key) {
	}
}
