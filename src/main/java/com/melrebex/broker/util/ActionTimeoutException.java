/*
 * Unchecked exception that ActionAdapter.result stores as its value and throws when the deadline
 * passes.
 */
package com.melrebex.broker.util;

public final class ActionTimeoutException
extends RuntimeException {

    private static final long serialVersionUID = -3747325021642276585L;

    public ActionTimeoutException() {
        super();
    }

    public ActionTimeoutException(String msg) {
        super(msg);
    }
}
