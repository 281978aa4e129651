/*
 * Counterpart of StartDebugEchoTraceCommand: it passes false to AbstractServiceControlCommand for
 * the same DebugEchoEventEchoService instance.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.DebugEchoEventEchoService;

public final class StopDebugEchoTraceCommand extends AbstractServiceControlCommand
{
	
	public StopDebugEchoTraceCommand()
	{
		super(false);
	}

	@Override
	protected KernelService getService()
	{
		return DebugEchoEventEchoService.getService();
	}
}
