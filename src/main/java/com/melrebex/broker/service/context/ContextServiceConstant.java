/*
 * Session attribute keys; the current-command key stores the last typed command name.
 */
package com.melrebex.broker.service.context;

public interface ContextServiceConstant
{
	public final static String SESSION_EXECUTE_ERROR_INDEX="~stack~entry~";
	public final static String SESSION_CURRENT_COMMAND_INDEX="~current~entry~";
}
