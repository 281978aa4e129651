/*
 * Handles the shutdown command by first telling the client, then logging which session asked, then
 * shutting down the kernel service context, and finally interrupting the requesting session.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.IoSession;

public final class ShutdownCommandEntry extends CommandEntry
{
	public static final String GOOD_BYE_MESSAGE = "shutdown start";

	public final void execute(IoSession session, String[] args)
			throws Throwable
	{
		// The reply is written before the context shuts down and the session is interrupted.
		session.write(GOOD_BYE_MESSAGE);
		
		CommonLogGW.info(ResourceContext.getBundledMessage("shutdown.command.received", session.toString()));
		
		KernelServiceContext.getServiceContext().shutdown();
		
		session.interrupt();
	}
}
