/*
 * Loads objects from an XML resource found relative to a given class. readDocument parses the
 * resource through XMLInputSourceContext and rejects a null result. The shared XMLSerializer then
 * either returns one root object (load) or collects every decoded object of the requested type
 * into an array (iterate). The overloads without a type pass Object.class, so any decoded object
 * matches.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.StringUtils;

import org.w3c.dom.Document;

public final class XMLSerializeResourceDelegator {
    
    /**
     * A null document becomes a RuntimeException carrying a bundled message, so the callers below
     * never receive a null Document.
     */
    private static final Document readDocument(Class clazz, String name) {
        Document doc = XMLInputSourceContext.create(clazz, name, false);
        if (doc == null) {
            throw new RuntimeException(ResourceContext.getBundledMessage("cannot.read.document.from.stream"));
        }
        return doc;
    }
    
    public static final Object load(Class clazz, String name) {
        return load(clazz, name, Object.class);
    }

    public static final <T> T load(Class clazz, String name, Class<T> rootType) {
        try {
            // Reading happens inside the try here, so both parse failures and decode failures go
            // to filterThrowable, and null is returned if that call returns.
            Document doc = readDocument(clazz, name);
            return (T) XMLSerializer.getSerializer().load(doc, rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "load.single.instance.error"), thw);
            return null;
        }
    }
    
    public static final Object[] iterate(Class clazz, String name) {
        return iterate(clazz, name, Object.class);
    }

    public static final <T> T[] iterate(Class clazz, String name, Class<T> rootType) {
        // Unlike load, the document is read before the try, so a missing or unreadable resource
        // escapes as the RuntimeException from readDocument instead of being filtered.
        Document doc = readDocument(clazz, name);
        try {
            return (T[]) XMLSerializer.getSerializer().iterate(doc, rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "load.iterate.instance.error"), thw);
            return null;
        }
    }
}
