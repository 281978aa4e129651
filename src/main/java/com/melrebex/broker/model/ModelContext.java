/*
 * Holds one ModelInfoEntry per model class, built by make as a ModelInfoEntryImpl when the
 * inherited container asks for one, and reached through the single instance from getContext. It
 * also routes inspect events to a listener chosen per calling thread. When no listener is
 * registered, a default one reports the event through ExceptionGW.filterMessage.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.HashedObjectContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ModelContext extends HashedObjectContainer<Class, ModelInfoEntry> {

    private static final ModelContext context = new ModelContext();
    public static final ModelContext getContext() { return context; }
    private ModelContext() {}

    @Override
    protected ModelInfoEntry make(Class clazz) { return new ModelInfoEntryImpl(clazz); }

    /**
     * The map is keyed by thread and synchronized, so several threads can register at once. An
     * entry stays until the same thread calls rejectCurrentInspectEventListener, so each register
     * call needs a matching reject on that thread to remove it.
     */
    private static final Map<Thread, ModelInspectEventListener> loaderMap = Collections.synchronizedMap(new HashMap<Thread, ModelInspectEventListener>());

    private static final ModelInspectEventListener defaultListener = new ModelInspectEventListener() {
        public void event(ModelInspectEvent event) {
            ExceptionGW.filterMessage(
                327679, ResourceContext.getBundledMessage("inspect.event", event.toString())
            );
        }
    };

    public static final void fireInspectEvent(ModelInspectEvent event) {
    ModelInspectEventListener listener = loaderMap.get(Thread.currentThread());
    if (listener == null) { listener = defaultListener; }

    listener.event(event);
    }


    public static final void registCurrentInspectEventListener(ModelInspectEventListener loader) {
        Thread current = Thread.currentThread();
        loaderMap.put(current, loader);
    }

    public static final void rejectCurrentInspectEventListener() {
    Thread current = Thread.currentThread();
    loaderMap.remove(current);
    }
}
