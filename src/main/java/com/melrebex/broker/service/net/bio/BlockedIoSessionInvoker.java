/*
 * Runs one BlockedIoSession as a pool job: it opens the session, calls processIncoming while the
 * session stays connected, then closes it. Trace events mark the start and end when tracing is
 * available.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.event.TraceEvent;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

public final class BlockedIoSessionInvoker extends ExecutorPoolInvoker<BlockedIoSession> {

	/**
	 * Package-private; BlockedIoService.getService creates and registers it.
	 */
	BlockedIoSessionInvoker() {
		super(BlockedIoSession.class);
	}
	
	@Override
	protected String getDescription(BlockedIoSession job) {
		return job.toString();
	}

	@Override
	public final void invoke(BlockedIoSession job) {
		// If open fails, the method returns without closing the session.
		if(!job.open()) return;
		try {
			if(TraceEvent.isAvailable()) {
				TraceEvent.fireTransactionStart();
				TraceEvent.fireTransactionLog(
						ResourceContext.getBundledMessage("session.process.start", String.valueOf(job)));
			}
			
			// The loop ends on disconnect, on the closing flag, or on a Throwable, which is logged
			// at debug level.
			while(job.isConnected()) {
				try {
					job.processIncoming();
				}catch(Throwable thw) {
					CommonLogGW.debug("session.process.error", thw);
					break;
				}
				if(job.isClosing()) {
					break;
				}
			}
			
			if(TraceEvent.isOnTransaction()) {
				TraceEvent.fireTransactionLog(
						ResourceContext.getBundledMessage("session.process.end"));
			}
		}finally {
			// The session is closed in finally, even if tracing or processing throws.
			ObjectFinalizer.close(job);
			if(TraceEvent.isOnTransaction()) {
				TraceEvent.fireTransactionFinish();
			}
		}
	}
}
