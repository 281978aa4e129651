/*
 * Declares access to a stub of a serializable type and validation of its instances.
 */
package com.melrebex.broker.io;

public interface StreamSerializableStub<T extends StreamSerializable> {

    public T getStub();

    public void validateInstance(T target);
}
