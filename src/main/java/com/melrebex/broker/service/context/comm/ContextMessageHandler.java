/*
 * Runs a line-based command console over an IoSession. Each incoming text line is split on single
 * spaces, trimmed, and sent to the CommandEntry registered under this handler's
 * command-context-name in the shared CommandContext. The session remembers the last command name,
 * so a lone "." can repeat it. A ">>" prompt follows each handled line while the session stays
 * connected. Empty input gets the usage text: the validation method seeds it from
 * blank-command-message, and a CommandContext listener later rebuilds it as that text plus one
 * "id:desc" line per registered command.
 */
package com.melrebex.broker.service.context.comm;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.context.ContextServiceConstant;
import com.melrebex.broker.service.context.command.CommandContext;
import com.melrebex.broker.service.context.command.CommandContextEventListener;
import com.melrebex.broker.service.context.command.CommandEntry;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.MessageHandlerAdapter;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descripter;

import java.io.IOException;

public final class ContextMessageHandler extends MessageHandlerAdapter<String>
{
	private final static String NO_CURRENT_COMMAND="Current command doesn't exist!";
	private final static String DEFAULT_PROCESS_LOOKUP_FAIL_MESSAGE	="target process lookup fail.";
	private final static String DEFAULT_PROCESS_NOT_EXECUTE_MESSAGE	="target process execute error!";
	private final static String commandWait				=">>";
	@Override protected final boolean messageArrive(IoSession s,String data) throws Throwable
	{
		// Splitting on a single space keeps empty tokens between repeated spaces, so "a  b" yields
		// ["a","","b"]. Input made only of spaces yields an empty array, because trailing empty
		// strings are dropped.
		String[] args=data.split(" ");
		
		if(args.length==0)
		{
			s.write(blankMessageBytes);
			return false;
		}
		// trim every argument
		for(int i=0;i<args.length;i++)
			args[i]=args[i]==null?Constant.BLANK_STRING:args[i].trim();
		
		// An empty line splits to [""], so this check catches it after trimming and replies with
		// the usage text.
		if(args.length==1 && args[0].length()==0)
		{
			s.write(blankMessageBytes);
			return false;
		}
		// "." mean replace current command
		if(args.length==1 && args[0].equals("."))
		{
			Object currentCommandObj=s.getAttribute(ContextServiceConstant.SESSION_CURRENT_COMMAND_INDEX);
			
			if(currentCommandObj==null)
			{
				s.write(NO_CURRENT_COMMAND);
				s.write(blankMessageBytes);
				return false;
			}
			// Only the command name is restored, not the arguments. After "<cmd> g1 Sales 3", a
			// lone "." runs <cmd> with no arguments.
			args[0]=currentCommandObj.toString();
		}
		else
			// current command
			s.setAttribute(ContextServiceConstant.SESSION_CURRENT_COMMAND_INDEX, args[0]);
		
		// The current command is stored before lookup, so an unknown name is still what "."
		// repeats.
		execute(s,args);
		
		if(s.isConnected())
			s.write(commandWait);
		return false;
	}
	@Override public final void sessionCreated(IoSession s)
	{
		try
		{
			s.write(welcomeMessageBytes);
			s.write(commandWait);
		}catch(Exception ex)
		{
			// A failed greeting write goes to exceptionCaught, and the superclass hook still runs
			// afterwards.
			exceptionCaught(s,ex);
		}
		
		super.sessionCreated(s);
	}
	
	private final void execute(IoSession s,String[] commands) throws Throwable
	{
		// Lookup uses only the first token. An unregistered name writes the lookup-fail message
		// and nothing else.
		CommandEntry entry=CommandContext.getContext().lookupCommand(this.commandContextName,commands[0]);
		if(entry==null)
		{
			s.write(lookupFailMessage);
			return;
		}
		try
		{
			entry.execute(s,commands);
		}catch(Throwable thw)
		{
			// A throwing command does not propagate. The session gets the execute-fail message,
			// followed by a description of the throwable.
			s.write(notExecuteMessage);
			s.write(Descripter.makeDescription(thw));
		}
	}
	
	// automatic rebuild onCommandContext 
	String 			welcomeMessageBytes	=null,blankMessageBytes=null;
	private final void rebuildUsageMessage()
	{
		// The text is rebuilt from this handler's own context, even though the listener fires for
		// command changes in any context.
		final ArrayMap<String,CommandEntry> container=CommandContext.getContext().getContainer(commandContextName);
		final int length=container.size();
		
		StringBuffer buffer=null;
		
		try
		{
			buffer=ResourceContext.getAppendable();
			
			buffer.append(blankCommandMessage.trim()).append(Constant.NEW_LINE_CHARS);
			
			for(int i=0;i<length;i++)
			{
				CommandEntry entry=container.getValueByIndex(i);
				buffer.append(entry.getCommandId()).append(':').append(entry.getCommandDesc()).append(Constant.NEW_LINE_CHARS);
			}
			
			this.blankMessageBytes=buffer.toString();
			
		}finally
		{
			// The pooled buffer is handed back even when building the text throws.
			ResourceContext.recycleAppendable(buffer);
		}
	}
	@ValidationMethod public final void validationCommandDataFilterChain() throws IOException
	{
		// Until a command event fires after this listener is registered, the usage text is just
		// the trimmed blank-command-message.
		welcomeMessageBytes=this.welcomeMessage.trim();
		blankMessageBytes=this.blankCommandMessage.trim();
		CommandContext.getContext().registCommandContextEventListener(
			new CommandContextEventListener() {
				public void fireCommandAdd(CommandEntry entry) {
					rebuildUsageMessage();
				}
				public void fireCommandRemove(CommandEntry entry) {
					rebuildUsageMessage();
				}
				public void fireCommandReplace(CommandEntry oldEntry,CommandEntry newEntry) {
					rebuildUsageMessage();
				}
			});
	}
	
	@MemberField(elementName="command-context-name",nullable=false)		String commandContextName	=null;
	@MemberField(nullable=false,elementName="welcome-message")			String welcomeMessage 		=null;
	@MemberField(nullable=false,elementName="blank-command-message")	String blankCommandMessage 	=null;
	@MemberField(elementName="message-lookup-fail")						String lookupFailMessage	=DEFAULT_PROCESS_LOOKUP_FAIL_MESSAGE;
	@MemberField(elementName="message-execute-fail")					String notExecuteMessage	=DEFAULT_PROCESS_NOT_EXECUTE_MESSAGE;
}
