/*
 * Base class for events whose type code, delivery mode and event name are stored as attributes in
 * the AttrBaseModel map rather than as fields, which lets clone copy an event by copying that map
 * into a new instance. The mode is MODE_SYNCHONOUS unless a constructor passes another, and
 * getModeName turns it into a constant name through a ClassConstantsMap. Subclasses supply
 * getEventName and may override getEventClassType and getDescriptAttributes, which the broker and
 * toString read. Listener is a base for listeners typed to BroadcastEvent itself.
 */
package com.melrebex.broker.event;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.CommonConfigure;

import java.io.Closeable;
import java.io.IOException;

public abstract class BroadcastEvent extends AttrBaseModel implements Closeable {

    protected BroadcastEvent() {
    }

    protected BroadcastEvent(int type) {
        this(type, MODE_SYNCHONOUS);
    }

    protected BroadcastEvent(int type, short mode) {
        this(type, mode, null);
    }

    protected BroadcastEvent(int type, BroadcastEvent coord) {
        this(type, MODE_SYNCHONOUS, coord);
    }

    protected BroadcastEvent(int type, short mode, BroadcastEvent coord) {
        // getEventName is called from this constructor, before subclass field initializers have
        // run, so an implementation must not depend on its own instance fields.
        super(coord);
        setAttribute(KEY_TYPE, type);
        setAttribute(KEY_MODE, mode);
        setAttribute(EVENT_NAME, getEventName());
    }

    public static final <T extends BroadcastEvent> T clone(T arg) throws Exception {
        @SuppressWarnings("unchecked")
        T target = (T) arg.getClass().newInstance();
        target.getAttr().putAll(arg.getAttr());
        return target;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Member Fields
    // ///////////////////////////////////////////////////////////////////////
    // Final related
    private static final long serialVersionUID = 6246893724115929443L;
    public static final String EVENT_RELAY_TRACE = "event-relay-trace";
    public static final String EVENT_RELAY_HOPE = "event-relay-hope";

    // ///////////////////////////////////////////////////////////////////////
    // Attribute Changers
    // ///////////////////////////////////////////////////////////////////////
    public final int getType() {
        return getNumericAttribute(KEY_TYPE).intValue();
    }

    public final short getMode() {
        return getNumericAttribute(KEY_MODE).shortValue();
    }

    public final String getModeName() {
        return MODE_MAP.getConstantName(getMode());
    }

    @Override
    public final Object getDefaultAttribute(String name) {
        // Defaults for the relay attributes: the trace falls back to the server_name property or
        // "localhost", EVENT_RELAY_HOPE falls back to 1, and other names go to the parent.
        if (EVENT_RELAY_TRACE.equals(name)) {
            return CommonConfigure.getProperty("server_name", "localhost");
        } else if (EVENT_RELAY_HOPE.equals(name)) {
            return 1;
        }
        return super.getDefaultAttribute(name);
    }

    public void close() throws IOException {
    }

    // ///////////////////////////////////////////////////////////////////////
    // Abstractモデル
    // ///////////////////////////////////////////////////////////////////////
    // このイベントを受け取るリスナーを設定する場合に、
    // getType()で限定しないならこれを返すリミットを指定する。
    protected Class<? extends BroadcastEvent> getEventClassType() {
        // The broker delivers to entries for this class and its superclasses below BroadcastEvent,
        // so returning a superclass here means listeners registered for the event's own class are
        // not reached.
        return getClass();
    }

    // 常時、同一のイベント名をリターンする
    public abstract String getEventName();

    // ///////////////////////////////////////////////////////////////////////
    // Utilities
    // ///////////////////////////////////////////////////////////////////////
    protected static final int assertType(int type, int[] assents) {
        // A negative index means type is not among the accepted values, and the failure goes to
        // ExceptionGW with code -1; returning type lets a subclass check inline, as in
        // super(assertType(t, allowed)).
        if (ArrayUtilities.findArrayIndex(assents, type) < 0) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.type", String.valueOf(type)));
        }
        return type;
    }

    /**
     * Single-value form: for example, assertType(3, 3) returns 3, while assertType(4, 3) reports
     * "invalid.type" for 4.
     */
    protected static final int assertType(int type, int assent) {
        if (type != assent) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.type", String.valueOf(type)));
        }
        return type;
    }

    /**
     * Returning null makes toString print every attribute; a subclass can return key names to
     * print only those, in that order.
     */
    protected String[] getDescriptAttributes() {
        return null;
    }

    @Override
    public String toString() {
        ArrayMap<String, Object> attr = getAttributeMap();
        StringBuffer buffer = null;
        try {
            // The buffer is borrowed from ResourceContext and handed back in finally, even when an
            // append throws.
            buffer = ResourceContext.getAppendable();
            buffer.append(Constant.NEW_LINE_CHARS);
            buffer.append(getClass());
            buffer.append(':');
            buffer.append(getEventName());
            buffer.append(Constant.NEW_LINE_CHARS);
            String[] asents = getDescriptAttributes();
            // Without a descriptor list, every stored attribute is printed in map order; with one,
            // only the listed keys are looked up, and a listed key that was never set prints
            // nothing because null values are skipped.
            int length = asents == null ? attr.size() : asents.length;
            for (int i = 0; i < length; i++) {
                String key = asents == null ? attr.getKeyByIndex(i) : asents[i];
                Object value = asents == null ? attr.getValueByIndex(i) : attr.get(key);
                if (value != null) {
                    buffer.append(Constant.NEW_LINE_CHARS);
                    buffer.append(key);
                    buffer.append(Constant.NEW_LINE_CHARS);
                    buffer.append('\t');
                    buffer.append(String.valueOf(value));
                }
            }
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // attribute keys
    // ///////////////////////////////////////////////////////////////////////

    // dataアクセス, descript以外は使わないもの
    private static final String EVENT_NAME = "_EVENT_NAME";
    private static final String KEY_TYPE = "_KEY_TYPE";
    private static final String KEY_MODE = "_KEY_MODE";

    // ///////////////////////////////////////////////////////////////////////
    // mode
    // ///////////////////////////////////////////////////////////////////////
    public static final short MODE_SYNCHONOUS = 1;
    public static final short MODE_ASYNCHONOUS = 2;
    /**
     * Built from this class and the MODE_ prefix; getModeName looks up the current mode in it.
     */
    private static final ClassConstantsMap MODE_MAP = new ClassConstantsMap(BroadcastEvent.class, "MODE_");

    public static abstract class Listener extends BroadcastEventListenerAdapter<BroadcastEvent> {

        @SuppressWarnings("unchecked")
        protected Listener() {
            // Does not register by default; the other constructor with true registers the listener
            // with the broker during construction.
            this(false);
        }

        @SuppressWarnings("unchecked")
        protected Listener(boolean regist) {
            super(BroadcastEvent.class, regist);
        }

    }

}
