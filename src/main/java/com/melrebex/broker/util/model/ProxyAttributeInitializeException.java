/*
 * Unchecked exception that carries a message together with its cause, so callers need not declare
 * it.
 */
package com.melrebex.broker.util.model;

public final class ProxyAttributeInitializeException extends RuntimeException {

	private static final long serialVersionUID = -6331046974782669893L;

	public ProxyAttributeInitializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
