/*
 * Reloads logic parameter metadata in the configured repository through the AdminMBean and writes
 * the updated count.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.param.CommonResponse;

public final class RepositoryReloadParamCommand extends BpelCommandEntry
{
	@Override protected final CommonResponse getResponse(final AdminMBean mbean,IoSession session,final String[] command) throws Throwable
	{
		// The logic id is optional: without a second token, null is passed. Tokens past the second
		// are ignored.
		final String logicId=command.length>1?command[1]:null;
		return mbean.repositoryReloadLogicParameterMetaData(Credential.bypass,repositoryName,logicId);
	}
	@Override protected final void affect(final IoSession session,final String[] command,final int affectCount) throws Exception
	{
		session.write(ResourceContext.getBundledMessage("update.result",String.valueOf(affectCount)));
	}
	
	/**
	 * Required and configured without an element name, it names the repository that every reload
	 * targets.
	 */
	@MemberField(nullable=false)	String repositoryName		= null;
	public final String getRepositoryName(){ return repositoryName; }
	public final void setRepositoryName(String s){repositoryName=s; }
}
