/*
 * Implements the BpelCommandEntry hooks for dropping a user account: getResponse calls
 * authDropUserAccount with Credential.bypass, and affect reports the resulting count through
 * bundled messages.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.param.CommonResponse;

public final class UserDeleteCommand extends BpelCommandEntry
{

	protected final CommonResponse getResponse(AdminMBean mbean,
			IoSession session, String[] args) throws Throwable
	{
		// Only the command word plus a user id is accepted; any other count returns null without a
		// message here.
		if (args.length != 2)
		{
			return null;
		}

		String userId = args[1];

		return mbean.authDropUserAccount(Credential.bypass, userId);
	}

	protected final void affect(IoSession session, String[] args, int count)
			throws Exception
	{
		// A count of 1 is success; 0 and any other count, e.g. 3, are reported separately, the
		// latter with args[0] and the count.
		switch (count)
		{
		case 0:
			session.write(ResourceContext.getBundledMessage(
					"drop.user.affect.count.is.zero", args));
			break;
		case 1:
			session.write(ResourceContext.getBundledMessage("drop.user.success", args));
			break;
		default:
			session.write(ResourceContext.getBundledMessage(
					"drop.affect.count.is.invalid", args[0], String.valueOf(count)));
			break;
		}
	}
}
