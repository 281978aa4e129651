/*
 * A MelrebexException subtype holding nothing of its own, so callers can catch it by type;
 * constructors only delegate.
 */
package com.melrebex.magent;

public class ServerCommunicationException extends MelrebexException {

	private static final long	serialVersionUID	= -6032157840183377419L;

	public ServerCommunicationException(String message) {
		super(message);
	}

	public ServerCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

}
