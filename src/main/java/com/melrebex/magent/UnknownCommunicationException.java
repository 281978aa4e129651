/*
 * Unchecked exception that only passes a message and an optional cause to RuntimeException, so
 * callers need not declare it.
 */
package com.melrebex.magent;

public class UnknownCommunicationException extends RuntimeException {
	
	private static final long	serialVersionUID	= 2412788524356394593L;
	
	
	public UnknownCommunicationException(String message) {
		super(message);
	}
	
	
	public UnknownCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

}
