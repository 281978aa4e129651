/*
 * Unchecked error for a model whose interfaces declare clashing attribute entries; it carries a
 * message only.
 */
package com.melrebex.broker.util.model;

public final class DuplicateProxyAttributeException extends RuntimeException {

    private static final long serialVersionUID = 7819445878622761839L;

    public DuplicateProxyAttributeException(String err) {
        super(err);
    }
}
