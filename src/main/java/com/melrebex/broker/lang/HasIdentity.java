/*
 * Gives an object a string id through getId.
 */
package com.melrebex.broker.lang;

/**
 * id を持つオブジェクト
 */
public interface HasIdentity {
    public String getId();
}
