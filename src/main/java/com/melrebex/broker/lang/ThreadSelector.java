/*
 * Callback that decides, from a handler id and name, whether a thread is accepted.
 */
package com.melrebex.broker.lang;

public interface ThreadSelector{
	public boolean accept(long handlerId, String handlerName);
}
