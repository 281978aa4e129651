/*
 * Unchecked MelrebexException subtype carrying a message and, optionally, its cause.
 */
package com.melrebex.magent;

public class HasNoRcptListException extends MelrebexException {
	private static final long serialVersionUID = -8398960485296407222L;
	public HasNoRcptListException(String msg) {
		super(msg);
	}
	public HasNoRcptListException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
