/*
 * Builds the metadata for one model interface. It gathers that interface together with those
 * ReflectUtil extracts from it. It records a ProxyModelHandler for each of those types that the
 * context can resolve. It collects an AttributeEntry for every proxy field and rejects duplicates.
 * The entries are indexed by field value, so that checkUpdate can validate a write by attribute
 * key before DefaultInvocationHandler stores it.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class ModelEntry implements PackageConstant {

    final Class inf;

    /**
     * Handlers keyed by the type each one reports from getType.
     */
    final ArrayMap<Class, ProxyModelHandler> handlerMap;

    final AttributeEntry[] attrs;

    final ArrayMap<String, AttributeEntry> hash;

    ModelEntry(Class inf) {

        this.inf = inf;
        this.handlerMap = new ArrayMap<Class, ProxyModelHandler>();

        ProxyModelContext context = ProxyModelContext.getContext();

        ArrayList<Class> interfaces = new ArrayList<Class>();
        interfaces.add(inf);

        // The model interface itself comes first, followed by whatever extractInterfaces adds.
        ReflectUtil.extractInterfaces(inf, interfaces);

        Class[] inf$array = interfaces.toArray(new Class[interfaces.size()]);

        if(DebugEchoEvent.isEnable()) {
            for(Class inface: inf$array) {
                // Debug output prints each interface name with a ">>" prefix.
                System.out.println(new StringBuilder(">>").append(inface.getName()));
            }
        }

        ArrayList<ProxyModelHandler> set = new ArrayList<ProxyModelHandler>();

        for(Class intf : inf$array) {

            try {

                ProxyModelContext.getContext();
                ProxyModelHandler handler = context.lookupProxyModelHandler(intf);

                if(handler != null) {
                    // Each handler is inserted at the front, so the list ends up in reverse
                    // interface order before it is put into handlerMap by type.
                    set.add(0, handler);
                }
            } catch(Throwable e) {
                // いかなるエラーも無視。
            }
        }

        for(ProxyModelHandler handler : set) {
            handlerMap.put(handler.getType(), handler);
        }

        ArrayList<AttributeEntry> list = new ArrayList<AttributeEntry>();

        for(Class intf : inf$array) {

            Field[] flds = context.lookupProxyFieldList(intf);

            for(Field field : flds) {

                AttributeEntry entry = context.lookupProxyAttributeEntry(field);

                // indexOf relies on AttributeEntry.equals, so two interfaces that both declare a
                // field named ID, or values equal ignoring case, count as duplicates.
                int index = list.indexOf(entry);

                if(index >= 0) {

                    AttributeEntry dummy = list.get(index);
                    // The message names the new entry and the earlier one through their
                    // descriptions.
                    throw new DuplicateProxyAttributeException(ResourceContext.getBundledMessage("found.duplicate.entry", inf.getName(), entry.toString(), dummy.toString()));
                }

                list.add(entry);
            }
        }

        AttributeEntry[] attrs = list.toArray(new AttributeEntry[0]);

        this.hash = ArrayMap.getInstance();

        for(AttributeEntry entry : attrs) {
            // Keyed by the exact field value, not by the name$value string from getIndex. Values
            // differing only in case never reach this point, because the duplicate check already
            // rejected them.
            this.hash.put(entry.getFieldValue(), entry);
        }

        this.attrs = attrs;
    }
    public final Class getInterface() {
        return this.inf;
    }

    final ProxyModelHandler lookupProxyModelHandler(final Class type) {
        return this.handlerMap.get(type);
    }

    final List<ProxyModelHandler> getHandlers() {
        return handlerMap.getValueList();
    }

    public final void checkUpdate(final String index, final Object attr) {

        // index is the same key that DefaultInvocationHandler uses for valueMap, that is, the
        // attribute field's value.
        AttributeEntry entry = hash.get(index);

        if(entry == null) {
            throw new InvalidProxyAttributeException(ResourceContext.getBundledMessage("cannot.update.unknown.attribute.field", inf.getName(), index));
        }

        if(entry.isUpdatableValue(attr)) {
            return;
        }

        // This is reached only for a non-null attr, because isUpdatableValue accepts null.
        throw new InvalidProxyAttributeException(ResourceContext.getBundledMessage("cannot.update.target.field", inf.getName(), index, entry.getFieldTypeStr(), attr.getClass().getName(), attr.toString()));
    }
}
