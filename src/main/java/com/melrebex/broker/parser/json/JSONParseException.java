/*
 * Unchecked exception for JSON grammar errors, whose message includes the parse location.
 */
package com.melrebex.broker.parser.json;

@Deprecated
public final class JSONParseException extends RuntimeException {
	private static final long serialVersionUID = -7712695055695295583L;

	public JSONParseException(String message) {
		super(message);
	}
}
