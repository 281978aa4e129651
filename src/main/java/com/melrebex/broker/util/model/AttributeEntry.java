/*
 * Describes one static field marked with ProxyAttribute. The field's trimmed static value becomes
 * the attribute key. The constructor checks the annotation's type code (1 to 8), builds an index
 * of the form name$value, and builds a description. isUpdatableValue tests whether a proposed
 * value fits that type code and, when the annotation asks for it, whether the value is
 * serializable. Two entries count as equal when they share the field, the field name, or the value
 * ignoring case; ModelEntry uses this rule to reject duplicates.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

class AttributeEntry {

    private final Field field;

    private final ProxyAttribute annotation;

    private final String index;

    private final String fieldName;

    private final String fieldValue;

    private final String desc;

    private final byte fieldType;

    AttributeEntry(final Field fld) {

        field = fld;
        annotation = fld.getAnnotation(ProxyAttribute.class);

        if(annotation == null) {
            throw new InvalidProxyAttributeException(ResourceContext.getBundledMessage("annotation.not.found", fld.toGenericString()));
        }

        fieldName = fld.getName();
        try {

            // get(null) reads a static field. A field that cannot be read this way fails here, and
            // the error is rewrapped with the field's generic string.
            fieldValue = StringUtils.trim(fld.get(null));
        } catch(Throwable t) {
            throw new ProxyAttributeInitializeException(ResourceContext.getBundledMessage("attr.field.value.initialize.fail", fld.toGenericString()), t);
        }

        fieldType = annotation.type();

        // Rejects a value that contains '$' beyond its first character, since '$' separates the
        // name from the value in the index built below.
        if(fieldValue.indexOf('$') > 0) {
            throw new InvalidProxyAttributeException(ResourceContext.getBundledMessage("attribute.field.value.cannot.contain.dollar.char", fieldValue, fld.toGenericString()));
        }

        switch(fieldType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:

                // The buffer is borrowed from ResourceContext and returned in the finally block,
                // even when building throws.
                StringBuffer buffer = null;

                try {

                    buffer = ResourceContext.getAppendable();
                    buffer.append(fieldName);
                    buffer.append('$');
                    buffer.append(fieldValue);

                    // For example, a field NAME with value "user" gives the index "NAME$user".
                    index = buffer.toString();

                    // When StringUtils.isNull judges desc null, the description extends the same
                    // buffer, giving "NAME$user@" followed by the field's generic string.
                    if(StringUtils.isNull(annotation.desc(), true)) {

                        buffer.append('@');
                        buffer.append(field.toGenericString());

                        desc = buffer.toString();
                    } else {
                        desc = annotation.desc();
                    }
                } finally {
                    ResourceContext.recycleAppendable(buffer);
                }

                break;
            default:

                // Any code outside 1 to 8 is rejected here, so every constructed entry holds a
                // type code in that range.
                throw new InvalidProxyAttributeException(ResourceContext.getBundledMessage("type.field.invalid", fld.toGenericString(), String.valueOf(fieldType)));
        }
    }
    public final Field getField() {
        return this.field;
    }
    public final ProxyAttribute getAnnotation() {
        return this.annotation;
    }
    public final String getIndex() {
        return this.index;
    }
    public final String getFieldName() {
        return this.fieldName;
    }
    public final String getFieldValue() {
        return this.fieldValue;
    }
    public final String getDesc() {
        return this.desc;
    }
    public final byte getFieldType() {
        return this.fieldType;
    }
    /**
     * Maps the type code to its name through ProxyAttributeType; ModelEntry.checkUpdate puts this
     * name in its rejection message.
     */
    public final String getFieldTypeStr() {
        return ProxyAttributeType.getTypeName(this.fieldType);
    }

    public final boolean isUpdatableValue(final Object value) {

        // Null always passes, because DefaultInvocationHandler.setAttribute treats null as removal
        // of the stored value.
        if(value == null) {
            return true;
        }

        if(annotation.serialize()) {

            // シリアライズ可能化をチェックする。

            if(!StreamSerializer.isValideInstance(value)) {

                // A rejected value is reported only when debug echo events are enabled; otherwise
                // the method simply returns false.
                if(DebugEchoEvent.isEnable()) {
                    DebugEchoEvent.fire(ResourceContext.getBundledMessage("cannot.serializable.attr.value", this.fieldValue, value.getClass().getName()));
                }

                return false;
            }
        }

        // Codes 1 and 2 both require a String, and code 8 accepts any value. For example, a Long
        // passes code 3 but fails code 4.
        switch(fieldType) {
            case 1:
            case 2:
                return value instanceof String;
            case 3:
                return value instanceof Number;
            case 4:
                return value instanceof Boolean;
            case 5:
                return value instanceof ProxyModel;
            case 6:
                return value instanceof List;
            case 7:
                return value instanceof Map;
            case 8:
                return true;
        }

        // The constructor's range check keeps execution from reaching this point; if it does, the
        // fault is logged as fatal.
        CommonLogGW.fatal(ResourceContext.getBundledMessage("never.reach.this.point", String.valueOf(fieldType)));

        return false;
    }

    @Override
    public String toString() {
        return desc;
    }

    /**
     * 同じフィールド、または名前か値が一致する場合に等しいとみなします。
     */
    @Override
    public boolean equals(Object o) {

        AttributeEntry entry = null;

        if (o instanceof AttributeEntry) {
            entry = (AttributeEntry) o;
        } else {
            return false;
        }

        if (field.equals(entry.getField())) {
            return true;
        } else if (fieldName.equals(entry.getFieldName()) || fieldValue.equalsIgnoreCase(entry.getFieldValue())) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // 名前か値の一致で等しいとみなすため、equals と整合する固定値を返します。
        return 0;
    }
}
