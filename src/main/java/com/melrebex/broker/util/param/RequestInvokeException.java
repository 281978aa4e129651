/*
 * Unchecked exception that carries a response error; CommonResponse stores it and rethrows it to
 * callers.
 */
package com.melrebex.broker.util.param;

public final class RequestInvokeException extends RuntimeException{
	private static final long serialVersionUID = 5311660691797657820L;

	public RequestInvokeException(String message, Throwable cause) {
		super(message, cause);
	}
	public RequestInvokeException(String message) {
		super(message);
	}
}
