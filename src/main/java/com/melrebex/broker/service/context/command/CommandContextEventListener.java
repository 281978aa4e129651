/*
 * Callbacks for added, removed or replaced command entries in the CommandContext registry.
 */
package com.melrebex.broker.service.context.command;

public interface CommandContextEventListener
{
	void fireCommandAdd(CommandEntry entry);
	void fireCommandRemove(CommandEntry entry);
	void fireCommandReplace(CommandEntry oldEntry,CommandEntry newEntry);
}
