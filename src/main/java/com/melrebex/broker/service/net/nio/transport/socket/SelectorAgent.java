package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.nio.NoneBlockedIoService;
import com.melrebex.broker.service.net.nio.SelectableChannelItem;
import com.melrebex.broker.util.ControledThread;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * selector loop of one operation type: a ready key is switched off and its channel handed to the processor.<br>
 * the key is switched on again by regist (or by scan of the subclass) when the operation is done.
 */
public abstract class SelectorAgent extends ControledThread {
	final NonBlockedSocketProcessor processor;
	protected final Selector selector;
	final Integer type;
	final int ops;
	// registrations asked by other threads, applied in the selector thread
	private final ArrayList<Object[]> requests = new ArrayList<Object[]>();

	protected SelectorAgent(NonBlockedSocketProcessor processor, Selector selector, Integer type, int ops) {
		super(null, false, true, true);
		// registers the invoker of the dispatched SelectableChannelItems
		NoneBlockedIoService.getService();
		this.processor = processor;
		this.selector = selector;
		this.type = type;
		this.ops = ops;
	}

	abstract void updateName();

	// checks the registered keys before each select
	//
	protected abstract void scan();

	protected abstract boolean checkSkipSelectionKey(SelectionKey key);

	protected abstract void beforeInvokeSelectionKey(SelectionKey key);

	final void regist(SelectableChannel channel, int ops, Object attach) {
		synchronized (requests) {
			requests.add(new Object[] { channel, Integer.valueOf(ops), attach });
		}
		// Makes a select in progress return, so the request is applied without waiting for
		// poolDelayTime.
		selector.wakeup();
	}

	final void remove(SelectableChannel channel) {
		SelectionKey key = channel.keyFor(selector);
		if (key != null) {
			key.cancel();
		}
	}

	/**
	 * A null attach keeps the current attachment. The agent's own ops are set, not the requested
	 * ones.
	 */
	protected void markRequest(SelectionKey key, Object attach) {
		key.interestOps(ops);
		if (attach != null) {
			key.attach(attach);
		}
	}

	protected void unmarkRequest(SelectionKey key) {
		key.interestOps(0);
	}

	@Override
	protected void doStart() {}

	@Override
	protected void doStop() {
		selector.wakeup();
	}

	@Override
	protected void execute() throws Throwable {
		// Requests and scan run before select, so newly switched-on keys are seen in this round.
		applyRequests();
		scan();
		selector.select(processor.container.poolDelayTime);

		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			// The selector never clears its selected-key set itself. Without this, a key would be
			// handled again in the next round.
			it.remove();
			try {
				if (!key.isValid() || checkSkipSelectionKey(key)) {
					continue;
				}
				// Switched off before dispatch, so the key is not selected again while a worker
				// still handles it.
				unmarkRequest(key);
				beforeInvokeSelectionKey(key);
				processor.dispatchSelectableChannelItem(new SelectableChannelItem(key.channel(), key.attachment(), type));
			} catch (Throwable thw) {
				CommonLogGW.error(ResourceContext.getBundledMessage("selection.key.invoke.error", getName(), String.valueOf(key.attachment())), thw);
				processor.closeChannelAttach(key.channel(), key.attachment());
			}
		}
	}

	private final void applyRequests() {
		Object[][] list;
		synchronized (requests) {
			if (requests.isEmpty()) {
				return;
			}
			// Copied and cleared under the lock, then registered outside it, so regist callers are
			// not held up by registration.
			list = requests.toArray(new Object[requests.size()][]);
			requests.clear();
		}
		for (Object[] request : list) {
			SelectableChannel channel = (SelectableChannel) request[0];
			if (!channel.isOpen()) {
				continue;
			}
			try {
				SelectionKey key = channel.keyFor(selector);
				if (key == null) {
					// The requested ops apply only to the first registration. Later requests use
					// the agent's ops.
					channel.register(selector, ((Integer) request[1]).intValue(), request[2]);
				} else {
					markRequest(key, request[2]);
				}
			} catch (Throwable thw) {
				// closed or cancelled meanwhile: the channel is being cleared
				CommonLogGW.debug(ResourceContext.getBundledMessage("selector.regist.fail", getName(), String.valueOf(request[2]), thw.toString()));
			}
		}
	}
}
