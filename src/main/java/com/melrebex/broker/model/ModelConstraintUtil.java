/*
 * Static helpers for attribute models: cloning through a no-argument constructor, writing to and
 * reading from XML, and a deep equality check. isEqual walks the origin model's value map and
 * compares each serialized attribute by the type code on its annotation. compareList, compareMap
 * and compareObject recurse into each other and back into isEqual for nested models.
 * storeModelToXML can use that check to confirm an XML round trip before it writes the real
 * output.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.NumberUtil;
import com.melrebex.broker.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ModelConstraintUtil {

    public static final Class MODEL_CLASS = AttributeModel.class;

    /**
     * Accepts null; a non-null model just has destroy called on it.
     */
    public static final void finalize(AttributeModel model) {
        if (model == null) { return; }
        model.destroy();
    }

    /**
     * The model's class needs a public no-argument constructor. If it cannot be built, the failure
     * goes to filterMessage, and null is returned should that call return. The dummy flag is set
     * first, so it is already in place while the initialize methods run. Attribute values are
     * synced from the source only after initialization, and the validation methods run last on the
     * filled clone.
     */
    public static final <T extends AttributeModel> T getClone(T model, boolean dummy) {
        T clone;

        try {
        clone = (T) model.getClass().newInstance();

        } catch (Throwable thw) {
        ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage(
            "model.instanciate.eror", model.getClass().getName()
        ));
        return null;
        }

        clone.setDummyModel(dummy);
        DigestUtil.executeInitializeMethods(clone);
        clone.syncFromModel(model);
        DigestUtil.executeValidationMethods(clone);

        return clone;
    }

    /**
     * With validation on, the model is serialized into memory, read back, and compared to the
     * original with isEqual; a mismatch goes to filterMessage with both models in the message.
     * Only after that is the model serialized a second time into out, so out is not touched by the
     * check.
     */
    public static final void storeModelToXML(AttributeModel model, OutputStream out, boolean validation) throws Exception {
        if (validation) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XMLSerializer.getSerializer().serialize(model, buffer, "model");
        byte[] result  = buffer.toByteArray();

        ByteArrayInputStream in = new ByteArrayInputStream(result);
        AttributeModel copy = loadModelFromXMLStream(in);

        if (! isEqual(model, copy)) {
            ExceptionGW.filterMessage(327679, ResourceContext.getBundledMessage(
            "store.model.validate.fail.different", model.toString(), copy.toString()
            ));
        }
        }
        XMLSerializer.getSerializer().serialize(model, out, "model");
    }

    public static final AttributeModel loadModelFromXMLStream(InputStream in) {
    return XMLSerializerDelegator.loadFromStream(in, AttributeModel.class);
    }

    /**
      * 指定したオブジェクトがnullであるか、空のコレクションまたは
      * 空のマップである場合にtrueを返す。<br>
     * 
     */
    static final boolean  isNullAttributeValue(Object obj) {
        if (obj == null) { return true; }
        if (obj instanceof Collection) { return (((Collection) obj).size() == 0); }
        if (obj instanceof Map) { return (((Map) obj).size() == 0); }

        return false;
    }

    /**
     * Only keys in origin's value map are visited, and the attribute metadata is taken from the
     * clone's class, so both models are expected to share that class. The model-id key, keys that
     * are not attributes, and attributes whose annotation has serialize off are skipped.
     */
    public static final boolean isEqual(AttributeModel origin, AttributeModel clone) {
        ModelAttrEntry attrEntry;
        Class clazz = clone.getClass();
        ModelInfoEntry infoEntry = ModelContext.getContext().getInstance(clazz);
        Map<String, Object> fromMap = origin.getValueMap();
        Map<String, Object> toMap = clone.getValueMap();

        Map.Entry<String, Object> entry;
        String key;
        Object value1, value2;
        boolean compare;
        Number nm1, nm2;

        for (Iterator<Map.Entry<String, Object>> iter = fromMap.entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            key = entry.getKey();

            if (key.equals("model-id")) { continue; }

            if (! infoEntry.isAttributeKey(key)) continue;
            attrEntry = infoEntry.getAttrEntry(key);
            if (! attrEntry.getAnnotation().serialize()) {
                continue;
            }

            value1 = toMap.get(key);
            value2= entry.getValue();

        // Null and empty collections or maps count as the same, so null against an empty list
        // passes, while an empty value on just one side fails.
        if (isNullAttributeValue(value1) && isNullAttributeValue(value2)) {
        continue;
        }

        if (isNullAttributeValue(value1)) {
            return false;
        }
        if (isNullAttributeValue(value2)) {
            return false;
        }

            compare = false;
            switch (attrEntry.getAnnotation().type()) {
        case 3:
            compare = isEqual((AttributeModel) value1, (AttributeModel) value2);
                break;
        case 4:
            compare = compareList((List) value1, (List) value2);
            break;
        case 5:
            compare = compareMap((Map) value1, (Map) value2);
            break;
        case 7:
            compare = StringUtils.compareIgnoreNewLine(
                (value1 == null) ? null : value1.toString(), (value2 == null) ? null : value2.toString()
            );
            break;
        // Numbers are compared after conversion, so for type 1 an Integer 5 and a Long 5 are equal
        // through longValue; for type 8 the values are compared as doubles.
        case 1:
            nm1 = NumberUtil.convertInteger(value1);
            nm2 = NumberUtil.convertInteger(value2);
            compare = (nm1.longValue() == nm2.longValue());
            break;
    case 8:
            nm1 = NumberUtil.convertReal(value1);
            nm2 = NumberUtil.convertReal(value2);
            compare = (nm1.doubleValue() == nm2.doubleValue());
            break;
            default:
            compare = compareObject(value1, value2);
            break;
            }

            // The first difference is logged with both values and ends the walk.
            if (compare == false) {
            CommonLogGW.error(ResourceContext.getBundledMessage(
                "compare.object.different", String.valueOf(value1), String.valueOf(value2)
            ));
            return false;
            }
        }
        return true;
    }

    /**
     * The checks run in a fixed order: nulls, maps, lists, two models, two strings ignoring
     * newlines, then equals. Arrays reach the element-wise walk only when both have the same
     * class. For two int arrays {1, 2}, equals is false because arrays compare by identity, but
     * the lengths match and each element pair passes, so the result is true. An Integer 1 and a
     * Long 1 differ, because equals fails and their classes differ.
     */
    static final boolean compareObject(Object from, Object to) {
        if (from == null) {
            if (to == null) { return true; }
            return false;
        }

        if (from instanceof Map) {
            if (! (to instanceof Map)) { return false; }
            if (! compareMap((Map) from, (Map) to)) { return false; }
            return true;
        }

        if (from instanceof List) {
            if (! (to instanceof List)) { return false; }
            if (! compareList((List) from, (List) to)) { return false; }
            return true;
        }

        if ((from instanceof AttributeModel) && (to instanceof AttributeModel)) {
            boolean tmp = isEqual((AttributeModel) from, (AttributeModel) to);
            if (! tmp) { return false; }
            return true;
        }

        if ((from instanceof String) && (to instanceof String)) {
            return StringUtils.compareIgnoreNewLine(from.toString(), to.toString());
        }

        if (from.equals(to)) { return true; }

    Class<?> clazz1 = from.getClass();
    Class<?> clazz2 = to.getClass();
        if (clazz1 != clazz2) { return false; }
        if (! clazz1.isArray()) { return false; }
        int length1 = Array.getLength(from);
        int length2 = Array.getLength(to);
        if (length1 != length2) { return false; }

        Object sub1;
        Object sub2;

        for (int i = 0; i < length1; i++) {
            sub1 = Array.get(from, i);
            sub2 = Array.get(to, i);
            if (! compareObject(sub1, sub2)) { return false; }
        }

        return true;
    }


    /**
     * Sizes must match, and every key of mapFrom must be present in mapTo with its value passing
     * compareObject.
     */
    static final boolean compareMap(Map<Object, Object> mapFrom, Map<Object, Object> mapTo) {
        if (mapFrom.size() != mapTo.size()) { return false; }
        Map.Entry<Object, Object> entry;
        Object toValue, compareValue;
        for (Iterator<Map.Entry<Object, Object>> iter = mapFrom.entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            if (! mapTo.containsKey(entry.getKey())) { return false; }
            toValue = mapTo.get(entry.getKey());
            compareValue = entry.getValue();
            if (! compareObject(toValue, compareValue)) { return false; }
        }
        return true;
    }

    /**
     * Lists must have the same size and match element by element in order, so the same items in
     * another order are unequal.
     */
    static final boolean compareList(List<Object> listFrom, List<Object> listTo) {
    int lengthFrom = listFrom.size();
    int lengthTo = listTo.size();
        if (lengthFrom != lengthTo) {
            return false;
        }
        Object from;
        Object to;
        for (int i = 0; i < lengthFrom; i++) {
            from = listFrom.get(i);
            to = listTo.get(i);
            if (! compareObject(from, to)) {
            return false;
            }
        }
        return true;
    }

    public static final void copyAttribute(String attrName, AttributeModel from, AttributeModel to) {
        to.setAttribute(attrName, from.getAttribute(attrName));
    }
}
