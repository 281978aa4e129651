/*
 * Unchecked exception that carries only a message, for reporting an invalid attribute.
 */
package com.melrebex.broker.model;

public class InvalideAttributeException extends RuntimeException{

	private static final long serialVersionUID = -1114378171653076405L;

	public InvalideAttributeException(String message) {
		super(message);
	}
}
