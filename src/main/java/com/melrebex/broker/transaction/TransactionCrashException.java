/*
 * TransactionException for a crash, keeping the owner and its description with the message.
 */
package com.melrebex.broker.transaction;

public final class TransactionCrashException extends TransactionException {

	private static final long serialVersionUID = 8981062882341069180L;

	public TransactionCrashException(Object owner, String message) {
		super(owner, message);
	}
}
