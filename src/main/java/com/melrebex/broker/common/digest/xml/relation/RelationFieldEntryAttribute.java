/*
 * Backs a final instance Map field whose entries map one-to-one onto XML attributes of the field's
 * element. The constructor rejects any other field shape. initialize, copy and generate all work
 * on the Map object the field already holds and never assign a new one.
 */
package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <pre>
 * 해당 Non-Static, final Map Field 에 대한 XML Generate 처리를 위한 Element
 * Map 의 키/값이 엘리먼트의 attribute 로 기록되고, 엘리먼트의 attribute 로부터 초기화된다.
 * </pre>
 */
public final class RelationFieldEntryAttribute extends RelationFieldEntry {

    protected RelationFieldEntryAttribute(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable,
            boolean cloneOnCopy, String elementName, Class keyClassType, Class valueClassType) {
        super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClassType, valueClassType);
        final int mod = field.getModifiers();
        // All three checks throw RuntimeException while the entry is built, so a mismatched field
        // fails at construction rather than during XML processing.
        if (!Modifier.isFinal(mod)) // attribute interface 는 final 로만 설정할 수 있음
            throw new RuntimeException("attribute field must final");
        if (Modifier.isStatic(mod)) // 제한 : non-static field 만 가능
            throw new RuntimeException("attribute field cannot be static");
        if (!Map.class.isAssignableFrom(field.getType()))
            throw new RuntimeException("attribute field must Map type instance");
    }

    protected final void initialize(Object initObject, Element element) throws Throwable {
        final Map target = (Map) field.get(initObject);
        // Merges rather than replaces: keys already in the map but absent from the element stay,
        // and matching keys take the element's value.
        target.putAll(XMLUtil.getElementAttributes(element));
    }

    protected final void copy(Object fromObject, Object toObject) throws Throwable {
        final Map fromMap = (Map) field.get(fromObject);
        final Map toMap = (Map) field.get(toObject);
        // Same merge rule as initialize, applied from the source object's map into the target
        // object's map.
        toMap.putAll(fromMap);
    }

    protected final void generate(Object object, Document document, Element element) throws Throwable {
        Map paramMap = (Map) field.get(object);
        Iterator iter = paramMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = paramMap.get(key);
            // Keys and values are trimmed into strings; if two keys trim to the same name, the one
            // iterated later wins because setAttribute replaces the earlier value.
            element.setAttribute(StringUtils.trim(key), StringUtils.trim(value));
        }
    }

}
