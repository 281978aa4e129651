/*
 * A MelrebexException subtype with no state of its own; both constructors only pass message and
 * cause up.
 */
package com.melrebex.magent;

public class AuthFailException extends MelrebexException {

	private static final long	serialVersionUID	= 4817023364471398205L;

	public AuthFailException(String message) {
		super(message);
	}

	public AuthFailException(String message, Throwable cause) {
		super(message, cause);
	}

}
