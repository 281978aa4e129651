/*
 * Thrown when an owner has no transaction stack registered with TransactionManager.
 */
package com.melrebex.broker.transaction;

public class TransactionNotFoundException extends TransactionException {

    private static final long serialVersionUID = -1169226638861708231L;

    public TransactionNotFoundException(Object owner, String message) {
        super(owner, message);
    }

}
