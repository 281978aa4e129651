/*
 * Describes an object by a string id, a name and a description.
 */
package com.melrebex.broker.lang;

public interface Identity {
    String getId();

    String getName();

    String getDesc();
}
