package com.melrebex.broker.util;

import java.util.EventListener;

/**
 * 
 * Conversation about something target...A communication function interface
 * implemented in form the same level...
 * 
 */
public interface SimpleListener<T> extends EventListener {
	/**
	 * Transfers the parameter to the target event handler...
	 * 
	 * @param parameter
	 */
	void talk(T parameter);
}
