/*
 * Counterpart of StartClosableTraceCommand: it passes false to AbstractServiceControlCommand for
 * the same AbnormalCloseEventTraceService instance.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.AbnormalCloseEventTraceService;

public final class StopClosableTraceCommand extends AbstractServiceControlCommand
{
	
	public StopClosableTraceCommand()
	{
		super(false);
	}

	@Override
	protected KernelService getService()
	{
		return AbnormalCloseEventTraceService.getService();
	}
}
