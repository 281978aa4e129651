/*
 * Drops the user group named by the single argument through the AdminMBean and reports the
 * affected count.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.param.CommonResponse;

public class GroupDeleteCommand extends BpelCommandEntry
{
	@Override protected final CommonResponse getResponse(final AdminMBean mbean,IoSession session,final String[] command) throws Throwable
	{
		// Anything other than the command name plus one group id returns null, so the base writes
		// the usage message.
		if(command.length!=2)
			return null;
		final String groupId		=command[1];
		return mbean.authDropUserGroup(Credential.bypass,groupId);
	}
	@Override protected final void affect(final IoSession session,final String[] command,final int affectCount) throws Exception
	{
		// Zero rows gets its own message and one row the success message. Any other count gets the
		// invalid-count message with the arguments and the count.
		switch(affectCount)
		{
		case 0:
			session.write(ResourceContext.getBundledMessage("group.delete.affect.zero.perhaps.group.dont.exist",command));
			break;
		case 1:
			session.write(ResourceContext.getBundledMessage("drop.group.success",command));
			break;
		default:
			// unexpected!
			session.write(
					ResourceContext.getBundledMessage(
							"drop.group.affect.count.is.invalid",
							Descripter.makeDescription(command),
							String.valueOf(affectCount)
					));
		}
	}
}
