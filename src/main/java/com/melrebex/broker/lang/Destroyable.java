package com.melrebex.broker.lang;

/**
 * destroyable and finalizable.
 *
 */
public interface Destroyable {
    /**
     * destroy and finalize object with ignoring exception.
     */
    public void destroy();
}
