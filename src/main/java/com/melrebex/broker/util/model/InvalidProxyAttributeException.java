/*
 * Unchecked error for an attribute field that is malformed, or for a value that field cannot take.
 */
package com.melrebex.broker.util.model;

public final class InvalidProxyAttributeException extends RuntimeException {

    private static final long serialVersionUID = -8525136582741223494L;

    public InvalidProxyAttributeException(String string) {
        super(string);
    }
}
