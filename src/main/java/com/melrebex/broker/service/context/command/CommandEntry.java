/*
 * Base for console commands. Configuration fills context-id, command-id and command-desc, and the
 * validation method registers the entry in CommandContext so a console handler can find it by id.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.service.net.core.IoSession;

public abstract class CommandEntry
{
	public abstract void execute(IoSession session,final String[] command) throws Throwable;
	@ValidationMethod private final void validateCommandEntry(){
		// Registration keys on contextId and commandId. An entry with the same pair replaces the
		// earlier one and triggers a replace event.
		CommandContext.getContext().registCommand(this);
	}
	
	@MemberField(elementName="context-id",nullable=false)	String contextId	=null;
	public final String getContextId(){ return contextId; }
	public final void setContextId(String s){contextId=s; }
	
	@MemberField(elementName="command-id",nullable=false)	String commandId	=null;
	public final String getCommandId(){ return commandId; }
	public final void setCommandId(String s){commandId=s; }
	
	@MemberField(elementName="command-desc",nullable=false)	String commandDesc	=null;
	public final String getCommandDesc(){ return commandDesc; }
	public final void setCommandDesc(String s){commandDesc=s; }
}
