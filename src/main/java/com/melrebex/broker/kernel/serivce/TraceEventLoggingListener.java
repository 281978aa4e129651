/*
 * Logs every trace event at info level as its String.valueOf text, whatever its type, under the
 * caller name given at construction.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.event.TraceEvent;
import com.melrebex.broker.logging.CommonLogGW;

final class TraceEventLoggingListener extends TraceEvent.Listener {
	final String caller;
	TraceEventLoggingListener(String caller) {
		this.caller = caller;
	}
	@Override
	protected final void fire(TraceEvent event) {
		switch (event.getType()) {
		default : CommonLogGW.info(caller, String.valueOf(event), null);
		}
	}
}
