/*
 * Unchecked exception that carries a message and the underlying cause of a markup parsing or DOM
 * building failure.
 */
package com.melrebex.broker.parser.html;

@Deprecated
public final class HtmlParseException extends RuntimeException {

	private static final long serialVersionUID = 5119151023379933426L;

	public HtmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
