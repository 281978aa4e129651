/*
 * Listener base that passes an event to fire only if it is an instance of its type and logs a
 * warning otherwise. It can register itself with the broker from its constructor, and its priority
 * defaults to 0.
 */
package com.melrebex.broker.event;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

public abstract class BroadcastEventListenerAdapter<T extends BroadcastEvent> implements BroadcastEventListener<T> {

    protected BroadcastEventListenerAdapter(Class<T> type) {
        this(type, false);
    }

    protected BroadcastEventListenerAdapter(Class<T> type, boolean regist) {
        this.type = type;
        if (regist) {
            // Registering here hands this to the broker before any subclass constructor body has
            // run, so subclass state set there is not yet in place.
            BroadcastEventBroker.getInstance().registMessageListener(this);
        }
    }

    final Class<T> type;

    public final Class<? extends BroadcastEvent> getType() {
        return type;
    }

    public final void arrive(T data) {
        if (type.isInstance(data)) {
            fire(data);
        } else {
            CommonLogGW.warn(ResourceContext.getBundledMessage("uncomfortable.event", String.valueOf(data)));
        }
    }

    public int priority() {
        return 0;
    }

    protected abstract void fire(T data);
}
