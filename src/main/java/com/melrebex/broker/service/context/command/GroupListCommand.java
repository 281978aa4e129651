/*
 * Lists user groups from the AdminMBean, writing one "code:name" line per row of the returned
 * sheet.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.param.CommonResponse;

public final class GroupListCommand extends BpelCommandEntry
{
	private final static String IGNORE_MESSAGE="additional argument ignored:";
	
	@Override protected final CommonResponse getResponse(final AdminMBean mbean,IoSession session,final String[] command) throws Throwable
	{
		// Extra arguments are reported, but the listing still runs.
		if(command.length!=1){
			session.write(IGNORE_MESSAGE.concat(Descripter.makeDescription(command)));
		}
		return mbean.authGetUserGroupList(Credential.bypass);
	}
	/**
	 * Start and finish are overridden as empty, so the base class's throwing defaults are not
	 * reached. affect is not overridden, so a count response would end as an execute error.
	 */
	@Override protected void finishResultIterate(IoSession session,final String[] command) throws Exception
	{

	}
	@Override protected void occurResultIterate(final IoSession session,final String[] command,ISelector selector) throws Exception
	{
		// The group code is written first, then the GROUP_NAME value read into userId.
		final String userId=selector.getParameter("GROUP_NAME");
		final String groupId=selector.getParameter("GROUP_CODE");
		session.write(groupId.concat(":").concat(userId));
	}
	@Override protected void startResultIterate(IoSession session,final String[] command) throws Exception
	{

	}
	
}
