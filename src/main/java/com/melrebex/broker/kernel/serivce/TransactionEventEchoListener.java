/*
 * Logs each transaction event's string form at info level, for every event type, under the caller
 * name fixed at construction.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.transaction.TransactionEvent;

public final class TransactionEventEchoListener extends TransactionEvent.Listener {
	final String caller;
	public TransactionEventEchoListener(String caller) {
		this.caller = caller;
	}
	protected final void fire(TransactionEvent event) {
		CommonLogGW.info(caller, event.toString());
	}
}
