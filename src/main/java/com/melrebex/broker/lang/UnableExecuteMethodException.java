/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.melrebex.broker.lang;

public class UnableExecuteMethodException extends RuntimeException {

	private static final long serialVersionUID = -1091986865992549377L;

	public UnableExecuteMethodException(String message){
		super(message);
	}
}
