/*
 * Unchecked exception that carries only the given message, with no cause.
 */
package com.melrebex.broker.kernel;

public final class SystemResourceMissingException extends RuntimeException {

	private static final long serialVersionUID = -3087288720514787144L;

	public SystemResourceMissingException(String message){
		super(message);
	}
}
