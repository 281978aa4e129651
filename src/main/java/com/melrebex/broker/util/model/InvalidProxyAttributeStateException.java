/*
 * Unchecked error for a list or map attribute that is unset or too small for the requested
 * position.
 */
package com.melrebex.broker.util.model;

public final class InvalidProxyAttributeStateException extends RuntimeException {

    private static final long serialVersionUID = 5803103438874996406L;

    public InvalidProxyAttributeStateException(String msg) {
        super(msg);
    }
}
