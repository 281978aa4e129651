/*
 * Subclasses override just the CommandContext events they need and inherit no-ops for the rest.
 */
package com.melrebex.broker.service.context.command;

/**
 * do nothing
 */
public abstract class CommandContextEventListenerAdapter implements CommandContextEventListener
{
	@Override public void fireCommandAdd(CommandEntry entry) {}
	@Override public void fireCommandRemove(CommandEntry entry) {}
	@Override public void fireCommandReplace(CommandEntry oldEntry, CommandEntry newEntry) {}
}
