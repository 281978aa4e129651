package com.melrebex.broker.lang;

/**
 * Marks classes whose instances are skipped by ObjectFinalizer.
 */
public interface PermanentInstance {
}
