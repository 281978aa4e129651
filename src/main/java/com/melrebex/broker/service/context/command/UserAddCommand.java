/*
 * Implements the two BpelCommandEntry hooks for creating a user account. getResponse checks the
 * arguments and calls authCreateUserAccount with Credential.bypass, and affect turns the resulting
 * count into a bundled message.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.param.CommonResponse;

public final class UserAddCommand extends BpelCommandEntry
{

	protected final CommonResponse getResponse(AdminMBean mbean,
			IoSession session, String[] args) throws Throwable
	{
		// Exactly five arguments are needed, the command word and four values; any other count
		// returns null without a message here.
		if (args.length != 5)
		{
			return null;
		}

		String userId = args[1];
		String userName = args[1];
		String userPwd = args[2];
		String userGroup = args[3];
		String sUserGrade = args[4];

		// The grade must pass StringUtils.isDigit before Integer.parseInt; otherwise the value is
		// echoed back, e.g. "group grade must be number:[a1]", and null is returned.
		if (!StringUtils.isDigit(sUserGrade, true))
		{
			session.write("group grade must be number:["
					.concat(sUserGrade).concat("]"));

			return null;
		}
		else
		{
			return mbean.authCreateUserAccount(Credential.bypass, userId,
					userName, userPwd, userGroup, Integer.parseInt(sUserGrade));
		}
	}

	protected final void affect(IoSession session, String[] args, int count)
			throws Exception
	{
		// One affected row means success; zero and any other count, e.g. 2, get their own
		// messages, and the latter names args[0] and the count.
		switch (count)
		{
		case 0:
			session.write(ResourceContext.getBundledMessage(
					"create.user.affect.count.is.zero", args));
			break;
		case 1:
			session.write(ResourceContext.getBundledMessage("create.user.success", args));
			break;
		default:
			session.write(ResourceContext.getBundledMessage(
					"create.affect.count.is.invalid", args[0], String.valueOf(count)));
			break;
		}
	}

}
