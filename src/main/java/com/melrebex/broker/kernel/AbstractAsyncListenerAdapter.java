/*
 * Delivers events to a set of listeners on the AsyncResourceControl cycle thread rather than on
 * the caller's thread. add, remove and fire only stage their request in a pending list under the
 * shared lock and wake the cycle. manageAsyncResources, which execute runs while holding that
 * lock, moves staged changes into the live listener list and staged events into events.
 * processResources then delivers them outside the lock.
 */
package com.melrebex.broker.kernel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAsyncListenerAdapter<T, E> extends AsyncResourceControl {

    /**
     * Events staged by fire that no cycle has yet moved into events.
     */
    private final ArrayList<E> request = new ArrayList<E>();
    private final ArrayList<E> events = new ArrayList<E>();
    private final ArrayList<T> remove = new ArrayList<T>();
    private final ArrayList<T> add = new ArrayList<T>();
    /**
     * The live listener list, changed only inside manageAsyncResources, so a listener added now
     * receives events from the next cycle onward.
     */
    private final ArrayList<T> listeners = new ArrayList<T>();

    protected final List<T> getListeners() {
        return listeners;
    }

    public final void add(final T listener) {
        final Object lock = this.getLock();
        synchronized (lock) {
            this.add.add(listener);
            // Object.notifyAll needs the monitor held, which is why it sits inside the
            // synchronized block; it cuts short the cycle thread's one-second idle wait.
            this.notifyLock();
        }
    }

    public final void remove(final T listener) {
        final Object lock = this.getLock();
        synchronized (lock) {
            this.remove.add(listener);
            this.notifyLock();
        }
    }

    protected final void fire(final E event) {
        final Object lock = this.getLock();
        synchronized (lock) {
            this.request.add(event);
            this.notifyLock();
        }
    }

    @Override
    protected final void manageAsyncResources() {
        final Object lock = this.getLock();
        synchronized (lock) {
            final ArrayList<T> addList = this.add;
            final int addLength = addList.size();
            for (int i = 0; i < addLength; i++) {
                final T listener = addList.get(i);
                // Duplicates are dropped, so a listener added twice receives each event once.
                if (this.listeners.contains(listener) == false) {
                    this.listeners.add(listener);
                }
            }
            addList.clear();
            // Removals run after additions, so an add and a remove of the same listener staged in
            // one cycle leave it absent.
            final ArrayList<T> removeList = this.remove;
            final int removeLength = removeList.size();
            for (int i = 0; i < removeLength; i++) {
                this.listeners.remove(removeList.get(i));
            }
            removeList.clear();
            final ArrayList<E> requestList = this.request;
            final int requestLength = requestList.size();
            for (int i = 0; i < requestLength; i++) {
                this.events.add(requestList.get(i));
            }
            requestList.clear();
        }
        // Runs after the staged lists are drained; because execute wraps this whole method in
        // synchronized(lock), the hook also runs under the lock.
        this.rebuildInfos();
    }

    @Override
    protected final void processResources() {
        final List<T> listenerList = this.listeners;
        final int listenerSize = listenerList.size();
        final List<E> eventList = this.events;
        final int eventSize = eventList.size();
        // Event-major order: with two events and three listeners, process is called six times, all
        // listeners for the first event before any for the second.
        for (int e = 0; e < eventSize; e++) {
            final E event = eventList.get(e);
            for (int i = 0; i < listenerSize; i++) {
                T listener = listenerList.get(i);
                this.invokeListener(listener, event);
            }
        }
        // Cleared only after every delivery; an exception from process leaves this method before
        // this line, so the events list stays intact.
        this.events.clear();
    }

    private final void invokeListener(T listener, E event) {
        this.process(listener, event);
    }

    protected void rebuildInfos() {

    }

    /**
     * Called once per listener per event on the cycle thread, without the lock held.
     */
    protected abstract void process(T listener, E event);

}
