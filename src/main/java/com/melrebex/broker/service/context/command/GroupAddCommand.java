/*
 * Creates a user group through the AdminMBean from id, name and grade arguments, and reports the
 * affected count.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.param.CommonResponse;

public final class GroupAddCommand extends BpelCommandEntry
{
	@Override protected final CommonResponse getResponse(final AdminMBean mbean,IoSession session,final String[] command) throws Throwable
	{
		// Needs exactly four tokens: the command name plus id, name and grade, e.g. "<cmd> g1
		// Sales 3". Otherwise it returns null, and the base writes the usage message.
		if(command.length!=4)
			return null;
		final String groupId		=command[1];
		final String groupName		=command[2];
		final String sGroupGrade	=command[3];
		if(!StringUtils.isDigit(sGroupGrade,true))
		{
			session.write("group grade must be number:[".concat(sGroupGrade).concat("]"));
			// Returning null after the grade error also makes the base write the usage message. If
			// a grade passes the check but exceeds int range, parseInt throws, and the base
			// reports that as an execute error.
			return null;
		}
		return mbean.authCreateUserGroup(Credential.bypass,groupId,groupName,Integer.parseInt(sGroupGrade));
	}
	@Override protected final void affect(final IoSession session,final String[] command,final int affectCount) throws Exception
	{
		// Exactly one affected row counts as success. Zero writes a FAIL line, and any other count
		// writes the invalid-count message with the arguments.
		switch(affectCount)
		{
		case 0:
			session.write(BpelCommandEntry.FAIL_MESSAGE.concat("[INTERNAL] affect count is zero"));
			break;
		case 1:
			session.write(ResourceContext.getBundledMessage("create.group.success.success"));
			break;
		default:
			// unexpected!
			session.write(
					ResourceContext.getBundledMessage(
							"create.affect.count.is.invalid",
							Descripter.makeDescription(command),
							String.valueOf(affectCount)
					));
		}
	}
}
