/*
 * Ends the calling session, then halts the whole kernel service context, logging which session
 * asked.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.IoSession;

public final class HaltCommandEntry extends CommandEntry
{
	public final static String GOOD_BYE_MESSAGE="halt start";
	
	@Override public final void execute(IoSession s, String[] command) throws Throwable {
		s.write(GOOD_BYE_MESSAGE);
		// only session interrupt!
		s.interrupt();
		
		CommonLogGW.info(ResourceContext.getBundledMessage("halt.command.received",s.toString()));
	
		// The halt runs last, after the reply, the session interrupt and the log entry.
		KernelServiceContext.getServiceContext().halt();
	}
}
