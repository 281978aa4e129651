/*
 * Implements the BpelCommandEntry hooks for listing users: getResponse fetches the list with
 * Credential.bypass, and the result iteration writes one line per row, with no header or footer.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.param.CommonResponse;

public final class UserListCommand extends BpelCommandEntry
{
	private static final String IGNORE_MESSAGE = "additional argument ignored:";

	protected final CommonResponse getResponse(AdminMBean mbean,
			IoSession session, String[] args) throws Throwable
	{
		// Extra arguments are reported but not rejected, and the list is still fetched.
		if (args.length != 1)
		{
			session.write(IGNORE_MESSAGE.concat(Descripter.makeDescription(args)));
		}

		return mbean.authGetUserList(Credential.bypass);
	}

	protected void occurResultIterate(IoSession session, String[] args,
			ISelector tc) throws Exception
	{
		String userId = tc.getParameter("USER_ID");

		String groupId = tc.getParameter("GROUP_CODE");

		// Each row becomes one line, e.g. GROUP_CODE "ADM" and USER_ID "u01" give "ADM:u01".
		session.write(groupId.concat(":").concat(userId));
	}

	protected void startResultIterate(IoSession session, String[] args)
			throws Exception
	{
	}

	protected void finishResultIterate(IoSession session, String[] args)
			throws Exception
	{
	}
}
