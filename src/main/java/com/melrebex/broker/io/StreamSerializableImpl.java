/*
 * Base for serializable types that give their own runtime class name as the target.
 */
package com.melrebex.broker.io;

public abstract class StreamSerializableImpl implements StreamSerializable {

    public String getTargetClassName() {
	return getClass().getName();
    }
}
