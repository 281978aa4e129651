/*
 * Unchecked error carrying only a message, for a proxy class judged invalid.
 */
package com.melrebex.broker.util.model;

public final class InvalidProxyClassException extends RuntimeException {

    private static final long serialVersionUID = 1139002236791445019L;

    public InvalidProxyClassException(final String msg) {
        super(msg);
    }
}
