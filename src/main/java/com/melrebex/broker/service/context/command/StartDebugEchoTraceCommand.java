/*
 * Passes true to AbstractServiceControlCommand and supplies the DebugEchoEventEchoService instance
 * through getService.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.DebugEchoEventEchoService;

public final class StartDebugEchoTraceCommand extends AbstractServiceControlCommand
{
	public StartDebugEchoTraceCommand()
	{
		super(true);
	}

	protected final KernelService getService()
	{
		return DebugEchoEventEchoService.getService();
	}
}
