/*
 * Subtype of MelrebexException that only passes a message and an optional cause to its parent.
 */
package com.melrebex.magent;

public class ProtocolInvalidException extends MelrebexException {

	private static final long	serialVersionUID	= -1509257899284252802L;

	
	
	public ProtocolInvalidException(String message) {
		super(message);
	}
	
	

	public ProtocolInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	
}
