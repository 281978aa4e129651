/*
 * Holds the process-wide command registry: one lazily created map per context id, each mapping
 * command id to CommandEntry. Entries register themselves through registCommand. It fires an add
 * event to every registered CommandContextEventListener, or a replace event plus a warning log
 * when the command id was already present in that context. Lookups and usage listings go through
 * getContainer, so asking for an unknown context creates and keeps an empty one.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

import java.util.ArrayList;
import java.util.Map;

public final class CommandContext
{
	private final static CommandContext context=new CommandContext();
	public final static CommandContext getContext(){ return context; }
	
	private final ArrayMap<String,ArrayMap<String,CommandEntry>> map=new ArrayMap<String,ArrayMap<String,CommandEntry>>();
	private final CommandContextEventAdapter eventAdapter=new CommandContextEventAdapter();
	
	private CommandContext() {}
	
	public final void registCommandContextEventListener(CommandContextEventListener listener){ eventAdapter.addListener(listener); }
	public final void removeCommandContextEventListener(CommandContextEventListener listener){ eventAdapter.removeListener(listener); }
	/**
	 * 
	 * @param entry
	 */
	public final void registCommand(CommandEntry entry)
	{
		final ArrayMap<String,CommandEntry> container=getContainer(entry.getContextId());
		
		CommandEntry dummy=null;
		synchronized(container){
			// put returns the entry it displaced, and that decides between add and replace.
			// Listeners are called after the container lock is released.
			dummy=container.put(entry.getCommandId(), entry);
		}
		
		if(dummy==null)
			this.eventAdapter.fireCommandAdd(entry);
		else
			this.eventAdapter.fireCommandReplace(dummy,entry);
	}
	/**
	 * command 를 찾는다.<br>
	 * 없으면{@code null}<br>
	 * @param contextId
	 * @param commandId
	 * @return
	 */
	public final CommandEntry lookupCommand(String contextId,String commandId)
	{
		final Map<String,CommandEntry> container=getContainer(contextId);
		// For an unknown context, getContainer adds an empty container, so the result is null
		// rather than an error.
		return container.get(commandId);
	}
	public final ArrayMap<String,CommandEntry> getContainer(String id)
	{
		// The check and the insert happen under one lock on the outer map, so concurrent callers
		// for the same id share a single container.
		synchronized(map)
		{
			ArrayMap<String,CommandEntry> container=map.get(id);
			if(container!=null)
				return container;
			container=new ArrayMap<String,CommandEntry>();
			map.put(id, container);
			return container;
		}
	}
	
	class CommandContextEventAdapter implements CommandContextEventListener
	{
		final ArrayList<CommandContextEventListener> list=new ArrayList<CommandContextEventListener>(); 
		final void addListener(CommandContextEventListener listener)
		{
			synchronized(list){
				// Registering the same listener twice is ignored, so it is notified once per
				// event.
				if(list.contains(listener))
					return;
				list.add(listener);
			}
		}
		final void removeListener(CommandContextEventListener listener)
		{
			synchronized(list){
				list.remove(listener);
			}
		}
		public void fireCommandAdd(CommandEntry entry)
		{
			ArrayList<CommandContextEventListener> array=this.list;
			int length=array.size();
			// Listeners are called in registration order.
			for(int i=0;i<length;i++)
			{
				CommandContextEventListener listener=array.get(i);
				listener.fireCommandAdd(entry);
			}
		}
		public void fireCommandRemove(CommandEntry entry)
		{
			ArrayList<CommandContextEventListener> array=this.list;
			int length=array.size();
			for(int i=0;i<length;i++)
			{
				CommandContextEventListener listener=array.get(i);
				listener.fireCommandRemove(entry);
			}
		}
		public void fireCommandReplace(CommandEntry oldEntry,CommandEntry newEntry)
		{
			ArrayList<CommandContextEventListener> array=this.list;
			int length=array.size();
			for(int i=0;i<length;i++)
			{
				CommandContextEventListener listener=array.get(i);
				listener.fireCommandReplace(oldEntry,newEntry);
			}
			// The warning is logged after all listeners have run and names both entries' context
			// and command ids.
			CommonLogGW.warn(ResourceContext.getBundledMessage("command.entry.replaced",
				oldEntry.getContextId(),
				oldEntry.getCommandId(),
				newEntry.getContextId(),
				newEntry.getCommandId()
			));
		}
	}
}
