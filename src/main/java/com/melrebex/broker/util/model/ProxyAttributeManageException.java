/*
 * Unchecked exception with a message only and no cause, so callers need not declare it.
 */
package com.melrebex.broker.util.model;

public final class ProxyAttributeManageException extends RuntimeException {

	private static final long serialVersionUID = 5665221241607847354L;

	public ProxyAttributeManageException(String message) {
		super(message);
	}
}
