/*
 * Unchecked exception with a message and, optionally, the cause it wraps.
 */
package com.melrebex.broker.transaction;

public class OutTransactionException extends RuntimeException {

	private static final long serialVersionUID = 9040288750639170585L;

	public OutTransactionException(String msg, Throwable targetThw) {
		super(msg, targetThw);
	}
	
	public OutTransactionException(String msg) {
		super(msg);
	}
}
