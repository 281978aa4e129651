/*
 * Thrown by lookup for an unloadable event class; the message is bundle entry event.name filled
 * with its name.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.lang.ResourceContext;

public final class InvalidEventNameException extends RuntimeException {

	private static final long serialVersionUID = 8134803376513611893L;

	public InvalidEventNameException(String name){
		super(ResourceContext.getBundledMessage("event.name", name));
	}
}
