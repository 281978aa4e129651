/*
 * Logs each debug echo event's string form at info level under a fixed caller name. Before
 * logging, it sets a thread attribute holding this class's name as the logger's current add
 * filter.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;

public final class DebugEchoEventEchoListener extends DebugEchoEvent.Listener {
	private static final String[] ADD_FILTER = { DebugEchoEventEchoListener.class.getName() };
	final String caller;
	public DebugEchoEventEchoListener(String caller) {
		this.caller = caller;
	}
	protected final void fire(DebugEchoEvent event) {
		ThreadAttribute.setAttribute(CommonLogGW.ENV_CURRENT_ADD_FILTER, ADD_FILTER);
		CommonLogGW.info(caller, event.toString());
	}
}
