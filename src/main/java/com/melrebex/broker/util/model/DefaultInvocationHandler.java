/*
 * Backs a dynamic proxy model. Calls to methods not declared by Object go to a per-Method
 * DefaultInvokerChain cached in chainContainer. The Object methods equals and hashCode are
 * answered from the handler itself. Attribute values live in valueMap, with plain, map and list
 * operations layered on getAttribute and setAttribute. Changes are reported through valueChanged,
 * which tells the proxy first and then each registered ProxyModelEventListener. Several operations
 * fire that report from a finally block, so an attempt that throws part-way is still reported.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayDelegator;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.ListUtilities;
import com.melrebex.broker.util.TypeConvertUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DefaultInvocationHandler implements InvocationHandler, PackageConstant {

    public static final int OBJECT_equals = 1;
    public static final int OBJECT_hashCode = 2;

    /**
     * Used by invoke to turn an Object method name into OBJECT_equals or OBJECT_hashCode; built
     * from the constants of this class that carry the OBJECT_ prefix.
     */
    public static final ClassConstantsMap OBJECT = new ClassConstantsMap(DefaultInvocationHandler.class, "OBJECT_");

    final ModelEntry entry;

    /**
     * Attribute name to value. setAttribute removes a key instead of storing null, so a null from
     * get always means the attribute is absent. Reads in getAttribute take no lock.
     */
    final HashMap<String, Object> valueMap = new HashMap<String, Object> ();

    /**
     * Builds one DefaultInvokerChain per Method on first request, bound to this handler's entry,
     * so later calls of the same method reuse it.
     */
    final HashedObjectContainer<Method, DefaultInvokerChain> chainContainer = new HashedObjectContainer<Method, DefaultInvokerChain> () {

        @Override
        protected DefaultInvokerChain make(Method method) throws Throwable {

            DefaultInvokerChain invoker = new DefaultInvokerChain(DefaultInvocationHandler.this.entry, method);

            return invoker;
        }
    };

    DefaultInvocationHandler(ModelEntry entry) {

        this.entry = entry;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] parameters) throws Throwable {

        // Every method not declared by Object, including interface methods of the model, is
        // dispatched through the cached chain with the proxy cast to ProxyModel.
        if(method.getDeclaringClass() != Object.class) {

            DefaultInvokerChain invoker = chainContainer.getInstance(method);

            return invoker.invoke((ProxyModel) proxy, parameters);
        }

        String mName = method.getName();

        // Any Object method whose constant is neither OBJECT_equals nor OBJECT_hashCode falls out
        // of the switch and gets null.
        int type = (int) OBJECT.getConstantValue(mName);

        switch(type) {
            case OBJECT_equals:

                return equals((ProxyModel)proxy, parameters[0]);
            case OBJECT_hashCode:

                // Returns the handler's own hashCode, which this class does not override, so it
                // matches the handler identity used by equals.
                return hashCode();
        }

        return null;
    }

    /**
     * Two proxies are equal only when they resolve to the same handler instance. This class does
     * not override equals(Object), so handler$this.equals falls back to identity.
     */
    final Object equals(final ProxyModel proxy, final Object target) {

        DefaultInvocationHandler handler$this = ProxyModelContext.getInvocationHandler(proxy);
        DefaultInvocationHandler handler$target = ProxyModelContext.getInvocationHandler(target);

        return handler$this.equals(handler$target);
    }

    final Object setAttribute(final ProxyModel proxy, final String index, final Object value) {

        // Validation runs before the lock is taken; if it throws, nothing is stored and no event
        // fires.
        entry.checkUpdate(index, value);

        // Store and notification happen under the handler's monitor, so the proxy and the
        // listeners run while it is held.
        synchronized(this) {

            Object result = null;

            if(value == null) {
                result = valueMap.remove(index);
            } else {
                result = valueMap.put(index, value);
            }

            // 3: 削除, 2: 新規, 1: 変更
            valueChanged(proxy, index,  value == null ? EVENT_NORMAL_ATTRIBUTE_REMOVE : (result == null ? EVENT_NORMAL_ATTRIBUTE_ADD : EVENT_NORMAL_ATTRIBUTE_CHANGE), value, null, result, null);

            return result;
        }
    }

    final Object getAttribute(final ProxyModel proxy, final String index, final Object defValue) {

        return getAttribute(proxy, index, defValue, Object.class);
    }

    final Object getStringAttribute(final ProxyModel proxy, final String index) {

        return getAttribute(proxy, index, null, String.class);
    }

    /**
     * When nothing is stored, the proxy's default is fetched and saved through setAttribute, which
     * fires an add event. defValue is only a fallback for this call and is never stored. Example:
     * no value and no default with defValue "x" returns "x" converted to clazz.
     */
    final <T> T getAttribute(final ProxyModel proxy, final String index, final Object defValue, final Class<T> clazz) {

        Object result = valueMap.get(index);

        if(result == null) {

            result = proxy.getDefaultAttribute(index);
            if(result != null) {
                setAttribute(proxy, index, result);
            }
        }

        result = (result == null ? defValue : result);

        return TypeConvertUtil.convert(result, clazz, true);
    }

    final Map<Object, Object> getMapAttribute(final ProxyModel proxy, final String index, final boolean nullCheck) {

        Map<Object, Object> result = getAttribute(proxy, index, null, Map.class);

        // With nullCheck false a missing map yields null; the entry operations below pass true so
        // they always get a map or an exception.
        if(result == null && nullCheck) {
            throw new InvalidProxyAttributeStateException(ResourceContext.getBundledMessage("proxy.map.attribute.is.null", index));
        }

        return result;
    }

    final Object putMapAttributeEntry(final ProxyModel proxy, final String name, final Object key, final Object value) {

        Map<Object, Object> map = getMapAttribute(proxy, name, true);

        // Checked before the put, so a key already mapped to null still counts as a change rather
        // than an add.
        boolean exists = map.containsKey(key);
        int cmd        = exists ? EVENT_MAP_ATTRIBUTE_CHANGE : EVENT_MAP_ATTRIBUTE_ADD;

        Object result = null;

        try {
            return result = map.put(key, value);
        } finally {
            // Fires even when put throws; result then stays null.
            valueChanged(proxy, name, cmd, key, value, result, null);
        }
    }

    final Object removeMapAttributeEntry(final ProxyModel proxy, final String name, final Object key) {

        Map<Object, Object> map = getMapAttribute(proxy, name, true);

        Object result = null;

        try {
            return result = map.remove(key);
        } finally {
            // Fires even when the key was absent, with a null removed value.
            valueChanged(proxy, name, EVENT_MAP_ATTRIBUTE_REMOVE, key, result, null, null);
        }
    }

    final List<Object> getListAttribute(final ProxyModel proxy, final String name, final boolean nullCheck) {

        List<Object> result = getAttribute(proxy, name, null, List.class);

        if(result == null && nullCheck) {
            throw new InvalidProxyAttributeStateException(ResourceContext.getBundledMessage("proxy.list.attribute.is.null", name));
        }

        return result;
    }

    final int addListAttribute(final ProxyModel proxy, final String name, final Object value, final int position) {

        List<Object> list = getListAttribute(proxy, name, true);

        synchronized(list) {

            int result = -1;

            try {

                // Only an index inside 0..size-1 inserts in place. A negative or too-large
                // position appends, and the index returned is the first occurrence of value.
                // Example: adding a to [a, b] at 5 appends at 2 but returns 0.
                if(position >= 0 && position < list.size()) {

                    list.add(position, value);

                    return result = position;
                } else {

                    if(list.add(value)) {
                        return result = list.indexOf(value);
                    } else {
                        throw new ProxyAttributeManageException(ResourceContext.getBundledMessage("list.attr.add.obj.fail", name, value.toString()));
                    }
                }
            } finally {
                // On failure the event carries result -1.
                valueChanged(proxy, name, EVENT_LIST_ATTRIBUTE_ADD, value, result, null, null);
            }
        }
    }

    final Object setListAttribute(final ProxyModel proxy, final String name, final Object value, final int position) {

        List<Object> list = getListAttribute(proxy, name, true);

        synchronized(list) {

            // Only the upper bound is checked here; a negative position reaches List.set, which
            // throws IndexOutOfBoundsException.
            if(position >= list.size()) {
                throw new InvalidProxyAttributeStateException(ResourceContext.getBundledMessage("proxy.list.size.is.too.small.vs.index", name, String.valueOf(list.size()), String.valueOf(position)));
            }

            Object result = null;

            try {
                return result = list.set(position, value);
            } finally {
                // The event carries the new value with its position and the replaced value with
                // the same position.
                valueChanged(proxy, name, EVENT_LIST_ATTRIBUTE_CHANGE, value, position, result, position);
            }
        }
    }

    final Object removeListAttribute(final ProxyModel proxy, final String name, final int position) {

        if(position < 0) {
            throw new ProxyAttributeManageException(ResourceContext.getBundledMessage("remove.index.is.negative", name, String.valueOf(position)));
        }

        List<Object> list = getListAttribute(proxy, name, true);

        synchronized(list) {

            if(position >= list.size()) {
                throw new ProxyAttributeManageException(ResourceContext.getBundledMessage("proxy.list.size.is.too.small.vs.index", name, String.valueOf(list.size()), String.valueOf(position)));
            }

            Object result = null;

            try {
                return result = list.remove(position);
            } finally {
                valueChanged(proxy, name, EVENT_LIST_ATTRIBUTE_REMOVE, result, position, null, null);
            }
        }
    }

    /**
     * Removes only the first occurrence. When value is absent, the list is unchanged and the event
     * still fires with null and index -1.
     */
    final Object removeListAttribute(final ProxyModel proxy, final String name, final Object value) {

        List<Object> list = getListAttribute(proxy, name, true);

        synchronized(list) {

            Object result = null;
            int index = -1;

            try {
                index  = list.indexOf(value);
                result = (index < 0) ? null : list.remove(index);

                return result;
            } finally {
                valueChanged(proxy, name, EVENT_LIST_ATTRIBUTE_REMOVE, result, index, null, null);
            }
        }
    }

    /**
     * position is an offset from the value's current index, not a target index. No lock is taken
     * on the list here, unlike the other list operations.
     */
    final int changeListAttributeIndex(final ProxyModel proxy, final String name, final Object value, final int position) {

        List<Object> list = getListAttribute(proxy, name, true);

        int index  = list.indexOf(value);

        if(index < 0) {
            throw new RuntimeException(ResourceContext.getBundledMessage("cannot.find.target.child.object", this.toString(), value.toString()));
        }

        int index$new = -1;

        switch(position) {
            // The two extremes mean move to the front or to the end. Handling them separately also
            // keeps index + position from overflowing.
            case Integer.MIN_VALUE:
                index$new = 0;
                break;
            case Integer.MAX_VALUE:
                index$new = list.size() - 1;
                break;
            default:
                // The offset is clamped into the list. Example: size 5, index 1: +10 gives min(11,
                // 4) = 4; -3 gives max(-2, 0) = 0; 0 leaves the index unchanged.
                index$new = (position > 0 ? Math.min(index + position, list.size() - 1) : Math.max(index + position, 0));
        }

        ListUtilities.moveIndex(list, index, index$new);

        valueChanged(proxy, name, EVENT_LIST_ATTRIBUTE_ARRANGE, value, index, value, index$new);

        return index$new;
    }

    /**
     * Created lazily by addEventListener; stays null until the first listener is added.
     */
    private ArrayDelegator<ProxyModelEventListener> listeners = null;

    /**
     * 指定されたリスナーを、このインスタンスのイベントの受信者として追加します。
     *
     * @param listener 指定されたリスナー。
     */
    public final void addEventListener(final ProxyModelEventListener listener) {

        synchronized(this) {
            if(listeners == null) {
                listeners = new ArrayDelegator<ProxyModelEventListener>(ProxyModelEventListener.class);
            }
        }

        // The add happens outside the lock; only the lazy creation is guarded.
        listeners.add(listener);
    }

    /**
     * 現在保持されるリスナーのリストから (E) listener を削除します。
     *
     * @param listener 指定されたリスナー。
     */
    public final void removeEventListener(final ProxyModelEventListener listener) {

        synchronized(this) {

            if(listeners == null) {
                return;
            }

            listeners.remove(listener);
        }
    }

    private final void valueChanged(final ProxyModel proxy, final String attribute, final int changeType, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {

        // The proxy is always told first; external listeners follow, in the order returned by
        // listeners.get().
        proxy.valueChanged(attribute, changeType, targetValue, targetOption, addValue, addOption);

        if(this.listeners == null) {
            return;
        }

        for(ProxyModelEventListener listener : this.listeners.get()) {
            listener.valueChanged(proxy, attribute, changeType, targetValue, targetOption, addValue, addOption);
        }
    }
}
