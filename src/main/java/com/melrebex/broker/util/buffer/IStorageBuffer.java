/*
 * Adds to the buffer contract a byte limit for backing storage, commit or rollback of removals
 * with an auto-commit switch, and storage setup and reload.
 */
package com.melrebex.broker.util.buffer;

import java.io.IOException;

public interface IStorageBuffer<T> extends IBuffer<T> {
    // stream base methods
    public long getStorageLimit();

    public void setStorageLimit(long newLimit) throws IOException;

    public void setAutoCommit(boolean flag);

    public void commit() throws IOException;

    public void rollback() throws IOException;

    public void initialize() throws Exception;

    public void loadStorage() throws Exception;
}
