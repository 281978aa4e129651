/*
 * Describes one attribute constant of a model. The constructor reads a static field's String value
 * and its AttributeField annotation, checks the value and the type code, and derives an index key
 * and a description from them. isUpdatableValue then uses the type code and the annotation's
 * serialize flag to accept, convert or refuse a value before it is set on a model, returning the
 * value to store or throwing a RuntimeException. Every field is final, so an entry does not change
 * after construction.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.NumberUtil;
import com.melrebex.broker.util.StringUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public final class ModelAttrEntryImpl implements ModelAttrEntry {
    private final Field field;
    private final AttributeField annotation;
    private final String index, fieldName, fieldValue, desc;
    private final byte fieldType;

    /**
     * The field is read with get(null), so it has to be static, and its trimmed value becomes
     * fieldValue. Each validation failure is reported through ExceptionGW.filterMessage with the
     * same code, and the bundled message names the field.
     */
    ModelAttrEntryImpl(Field fld) throws Exception {
        this.field = fld;
        this.annotation = fld.getAnnotation(AttributeField.class);
        if (annotation == null) {
            ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage(
                "annotation.not.found", fld.toGenericString()
            ));
        }

        this.fieldName = fld.getName();
        this.fieldValue = StringUtils.trim(fld.get(null));
        this.fieldType = annotation.type();

        // The '$' character joins the field name and the value in the index built below, so a
        // value carrying it would blur where the name ends.
        if (fieldValue.indexOf('$') > 0) {
            ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage(
                "attribute.field.value.cannot.contain.dollar.char", fieldValue, fld.toGenericString()
            ));
        }

        // only the known attribute types 0 to 8 are accepted
        switch (fieldType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
    case 8:
            break;
        default:
            ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage(
                "type.field.invalid", fld.toGenericString(), String.valueOf(fieldType)
            ));
        }


        // The pooled buffer is shared by both keys: index is taken first, then desc is built by
        // appending onto the same text, so this order matters. For a field NAME holding "name"
        // with an empty desc, index is "NAME$name" and desc is "NAME$name@" followed by the
        // field's generic string. The finally block hands the buffer back even if appending fails.
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append(fieldName);
            buffer.append('$');
            buffer.append(fieldValue);
            this.index = buffer.toString();

            if (StringUtils.isNull(annotation.desc(), true)) {
                buffer.append('@');
                buffer.append(field.toGenericString());
                this.desc = buffer.toString();

            } else {
                this.desc = annotation.desc();
            }

        } finally { ResourceContext.recycleAppendable(buffer); }
    }


    public final Field getField() { return field; }
    public final AttributeField getAnnotation() { return annotation; }
    public final String getIndex() { return index; }
    public final String getFieldName() { return fieldName; }
    public final String getFieldValue() { return fieldValue; }
    public final String getDesc() { return desc; }
    public final byte getFieldType() { return fieldType; }
    public final String getFieldTypeStr() { return AttributeFieldType.getTypeName(fieldType); }

    /**
     * A null value returns null at once, before any check. Otherwise a serialize attribute first
     * needs StreamSerializer to accept the instance. Type 6 takes anything, 0 and 7 take only
     * Strings, 2 Booleans, 3 Models, 4 Lists and 5 Maps. Types 1 and 8 keep any Number as it is
     * and otherwise try a NumberUtil conversion, so for type 1 a String "42" is returned as the
     * converted number if convertInteger yields one. Every other case ends in the RuntimeException
     * at the bottom.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final Object isUpdatableValue(AttributeModel model, Object value) {
    if (value == null) { return null; }

        if (annotation.serialize() && (! StreamSerializer.isValideInstance(value))) {
            throw new RuntimeException(ResourceContext.getBundledMessage(
                "cannot.serializable.attr.value",
                this.fieldValue, value.getClass().getName()
            ));
        }

        Number nm;
        switch (fieldType) {
        case 6:
            return value;
        case 0:
        case 7:
            if (value instanceof String) { return value; }
            break;

        case 1:
            if (value instanceof Number) { return value; }
            nm = NumberUtil.convertInteger(value);
            if (nm != null) { return nm; }
            break;

    case 8:
            if (value instanceof Number) { return value; }
            nm = NumberUtil.convertReal(value);
            if (nm != null) { return nm; }
            break;

        case 2:
            if (value instanceof Boolean) { return value; }
            break;

        case 3:
            if (value instanceof Model) { return value; }
            break;

        case 4:
            if (value instanceof List) { return value; }
            break;

        case 5:
            if (value instanceof Map) { return value; }
            break;

        default:
            break;
        }
        throw new RuntimeException(ResourceContext.getBundledMessage(
            "cannot.update.target.field", field.toGenericString(), value.getClass().getName(), value.toString()
        ));
    }

    public String toString() { return desc; }

    /**
     * Two entries match when they wrap the same Field, share a field name, or have field values
     * equal ignoring case; hashCode is taken from the index.
     */
    public boolean equals(Object obj) {
        if (! (obj instanceof ModelAttrEntry)) { return false; }

        ModelAttrEntry other = (ModelAttrEntry) obj;
    if (this.field.equals(other.getField())) { return true; }
    if (this.fieldName.equals(other.getFieldName()) || this.fieldValue.equalsIgnoreCase(other.getFieldValue())) {
        return true;
    }
    return false;
    }
    public int hashCode() { return this.index.hashCode(); }
}
