/*
 * Defines the shared contract of in-memory and file-backed buffers: push, pop and peek, size and
 * limit queries, blocking waits for producers and consumers, and one event listener fed with the
 * integer event codes declared here.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.util.ClassConstantsMap;

import java.io.Closeable;
import java.util.List;

public interface IBuffer<T> extends Closeable {
    public static final int EVENT_EXCEED_LIMIT = 0;

    public static final int EVENT_TRY_EMPTY = 1;

    public static final int EVENT_POPUP_ERROR = 2;

    public static final int EVENT_BUFFER_CROPPED = 3;

    public static final int EVENT_BUFFER_MODIFY_ERROR = 4;

    public static final int EVENT_PUSH_ERROR = 5;

    public static final int EVENT_PUSH_ERROR_UNIQUE_VIOLATION = 6;

    public static final int EVENT_REMOVE_UNREGIST_ENTRY = 7;

    /**
     * Built from this interface and the EVENT_ prefix that all the codes above share.
     */
    public static final ClassConstantsMap EVENT_NAME_MAP = new ClassConstantsMap(
            IBuffer.class, "EVENT_");

    public abstract void clear();

    public abstract int getLimit();

    public abstract boolean isEmpty();

    public abstract boolean isFull();

    public abstract void notifyPop();

    public abstract void notifyPush();

    /**
     * In the implementations here, peek and pop return null when nothing is available instead of
     * blocking.
     */
    public abstract T peek();

    public abstract boolean remove(T obj);

    public abstract T pop();

    public abstract boolean push(T obj);

    public abstract int size();

    public abstract void waitOnPop(long timeout);

    public abstract void waitOnPush(long timeout);

    public abstract void setInOutEventListener(IBufferEventListener listener);

    public abstract void removeInOutEventListener(IBufferEventListener listener);

    public abstract void event(int type);

    public abstract void eventWithMessage(int type, Object message);

    public abstract boolean contain(T obj);

    public abstract void dump(List<Object> list);
}
