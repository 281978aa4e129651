/*
 * Carries kernel service lifecycle notifications through the BroadcastEventBroker singleton.
 * fireKernelServiceEvent builds an event that holds a type code, and keeps the service URN, the
 * service and an optional argument as attributes, then broadcasts it. Callers check isAvailable
 * first, so no event is built when the broker does not accept this class. Type codes are turned
 * back into constant names through a ClassConstantsMap, and toString caches a tab-separated
 * description.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ClassConstantsMap;

public final class KernelServiceEvent extends BroadcastEvent {
    private static final long serialVersionUID = 1849933139133513701L;

    public static final Class EVENT_CLASS = KernelServiceEvent.class;
    /**
     * Each error code is its success code plus 9: start is 30 and start error is 39, stop is 40
     * and stop error is 49.
     */
    public static final int EVENT_SERVICE_REGIST = 10;
    public static final int EVENT_SERVICE_BOOT = 20;
    public static final int EVENT_SERVICE_START = 30;
    public static final int EVENT_SERVICE_START_ERROR = 39;
    public static final int EVENT_SERVICE_STOP = 40;
    public static final int EVENT_SERVICE_STOP_ERROR = 49;
    public static final int EVENT_SERVICE_DESTROY = 50;
    public static final int EVENT_SERVICE_REMOVE = 60;
    public static final int EVENT_SERVICE_APPLY_CHANGE = 100;
    public static final int EVENT_SERVICE_REMOVE_VIOLATION = 200;

    /**
     * The map is given this class and the EVENT_ prefix, so a new type code needs that naming to
     * get a name from getEventName.
     */
    private static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(KernelServiceEvent.class, "EVENT_");

    public static final String getEventName(int caseValue) {
        return CONSTANT_MAP.getConstantName(caseValue);
    }

    @Override
    public String getEventName() {
        return getEventName(getType());
    }


    /**
     * Callers test this before firing, so no event object is built when the broker does not accept
     * this event class.
     */
    public static final boolean isAvailable() {
        return BroadcastEventBroker.getInstance().isAcceptable(EVENT_CLASS);
    }

    /**
     * Builds the event through the private constructor and hands it straight to the broker
     * singleton.
     */
    public static final void fireKernelServiceEvent(int type, String urn, KernelService service, Object arg) {
        BroadcastEventBroker.getInstance().broadcast(new KernelServiceEvent(type, urn, service, arg));
    }

    /**
     * do not use direct for construction instance
     **/
    public KernelServiceEvent() {
    }

    /**
     * URN, service and argument are stored as attributes, not fields; getService and toString read
     * them back with the same keys.
     */
    private KernelServiceEvent(int type, String urn, KernelService service, Object arg) {
        super(type);
        setAttribute(ATTR_SERVICE_URL, urn);
        setAttribute(ATTR_SERVICE, service);
        setAttribute(ATTR_ARGUMENT, arg);
    }

    @Override
    protected Class<? extends BroadcastEvent> getEventClassType() {
        return EVENT_CLASS;
    }

    private static final String ATTR_SERVICE_URL = "attr-service-urn";
    private static final String ATTR_SERVICE = "attr-service";
    private static final String ATTR_ARGUMENT = "attr-argument";

    public final KernelService getService() {
        return getTypedAttribute(ATTR_SERVICE, KernelService.class);
    }

    /**
     * Transient, so the cached description is not serialized and is rebuilt by toString after
     * deserialization.
     */
    transient String desc = null;

    /**
     * Synchronized so the lazy cache in desc is filled only once. The text is the type name, a tab
     * and the service text, then a tab and the argument text when an argument was given.
     */
    @Override
    public synchronized String toString() {
        if (desc != null) {
            return desc;
        }
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append(getEventName(getType()));
            buffer.append('\t');
            buffer.append(getService().toString());
            Object arg = getAttribute(ATTR_ARGUMENT);
            if (arg != null) {
                buffer.append('\t');
                buffer.append(arg.toString());
            }
            desc = buffer.toString();
            return desc;
        } finally {
            // The borrowed buffer goes back to ResourceContext in every case, including when a
            // toString call above throws.
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * Listener base bound to this event class; the no-argument constructor passes false for auto.
     */
    public static abstract class Listener extends BroadcastEventListenerAdapter<KernelServiceEvent> {
        protected Listener() {
            this(false);
        }

        protected Listener(boolean auto) {
            super(KernelServiceEvent.class, auto);
        }
    }
}
