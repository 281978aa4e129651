/*
 * Starts or stops the KernelService that a subclass supplies and writes the outcome to the
 * session. The action depends on the service's numeric status and on the start flag fixed at
 * construction.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.service.net.core.IoSession;

public abstract class AbstractServiceControlCommand extends CommandEntry
{
	private final boolean start;
	protected AbstractServiceControlCommand(boolean flag) {
		this.start=flag;
	}
	
	@Override public final void execute(IoSession s, String[] command) throws Throwable {
		final KernelService target=this.getService();
		// Statuses 0, 10 and 30 allow only start, and 20 allows only stop. Statuses 40 and 50
		// re-register and start the service whatever the flag is. Any other status writes nothing.
		switch(target.getStatus())
		{
		case 0:
		case 10:
		case 30:
			if(start)
			{
				target.start();
				s.write(target.getServiceDesc().concat(" start successfully"));
			}
			else s.write(target.getServiceDesc().concat(" is already stoped or initial state"));
			break;
		case 20:
			if(start)
				s.write(target.getServiceDesc().concat(" is already started"));
			else
			{
				target.stop();
				s.write(target.getServiceDesc().concat(" stop successfully"));
			}
			break;
		case 40:
		case 50:
			s.write(target.getServiceDesc().concat(" is invalid status. so try regist and start"));
			KernelServiceContext.getServiceContext().registService(null,target);
			target.start();
			break;
		}
	}
	
	protected abstract KernelService getService();
}
