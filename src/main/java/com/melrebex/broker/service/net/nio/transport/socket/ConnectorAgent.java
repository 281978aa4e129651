/*
 * Selector agent for the connect operation. It names its thread with the container's service name
 * plus "-connector" and reports any selected key that is not connectable as one to skip. Its scan
 * and pre-invoke hooks do nothing.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class ConnectorAgent extends SelectorAgent {
	private static final boolean INNER_DEBUG = false;

	public ConnectorAgent(NonBlockedSocketProcessor socketProcessor, Selector selector) {
		super(socketProcessor, selector, NonBlockedSocketConstant.CONNECT, 8);
	}

	@Override
	void updateName() {
		setName(processor.container.getServiceName() + "-connector");
	}

	protected void scan() {
	}

	@Override
	protected boolean checkSkipSelectionKey(SelectionKey key) {
		if (!key.isConnectable())
			return true;
		return false;
	}

	@Override
	protected void beforeInvokeSelectionKey(SelectionKey key) {
	}

}
