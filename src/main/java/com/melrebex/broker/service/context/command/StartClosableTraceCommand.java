/*
 * Passes true to AbstractServiceControlCommand and supplies the AbnormalCloseEventTraceService
 * instance through getService.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.AbnormalCloseEventTraceService;

public final class StartClosableTraceCommand extends AbstractServiceControlCommand
{
	public StartClosableTraceCommand()
	{
		super(true);
	}

	protected final KernelService getService()
	{
		return AbnormalCloseEventTraceService.getService();
	}
}
