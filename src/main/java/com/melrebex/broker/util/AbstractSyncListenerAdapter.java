/*
 * Acts as a SimpleListener that passes each message on to its registered listeners through the
 * subclass's process method, all under one private lock. A failure in one listener is logged, and
 * the remaining listeners still receive the message. Each add or remove calls listenerRebuild and
 * then notifies any threads waiting on the lock.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSyncListenerAdapter<T extends SimpleListener, E>
implements SimpleListener<E> {

    /**
     * Guards the listener list and is the monitor notified after each change; nothing in this
     * class waits on it.
     */
    private final Object lock = new Object();
    private final ArrayList<T> listeners = new ArrayList<T>();

    protected final List<T> getListeners() {
        return listeners;
    }

    protected void listenerRebuild() {
    }

    protected abstract void process(T listener, E msg);

    public final boolean hasListener() {
        synchronized (lock) {
            return listeners.size() > 0;
        }
    }

    public final void add(T listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                // A listener already present by equals is ignored silently, with no rebuild or
                // notify.
                return;
            }
            listeners.add(listener);
            listenerRebuild();
            lock.notifyAll();
        }
    }

    public final void remove(T listener) {
        synchronized (lock) {
            // Rebuild and notify run even when the listener was not registered.
            listeners.remove(listener);
            listenerRebuild();
            lock.notifyAll();
        }
    }

    @Override
    public void talk(E msg) {
        synchronized (lock) {
            // Delivery holds the lock, so add and remove block until every listener has processed
            // the message.
            ArrayList<T> ml = listeners;
            int length = ml.size();
            for (int i = 0; i < length; i++) {
                T l = ml.get(i);
                try {
                    process(l, msg);
                } catch (Throwable thw) {
                    CommonLogGW.error(
                        ResourceContext.getBundledMessage(
                            "event.sub.talk.error",
                            l.toString(),
                            msg.toString()
                        ),
                        thw
                    );
                }
            }
        }
    }
}
