/*
 * Registers a factory that builds RelationFieldEntryAttribute objects for relation type 7.
 */
package com.melrebex.broker.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * Attribute field 에 대한 {@link RelationFieldEntry} 구현체 생성기 
 */
public final class RelationFieldEntryDelegatorAttribute extends RelationFieldEntryDelegator {

    /**
     * Each call creates a new instance and registers it under type 7 through regist.
     */
    public static final void load(Attributes attr) {
        RelationFieldEntryDelegatorAttribute impl = new RelationFieldEntryDelegatorAttribute();
        impl.regist((short) 7);
    }

    private RelationFieldEntryDelegatorAttribute() {
        super();
    }

    /**
     * Field checks happen in the entry constructor, so a field that is not a final, non-static Map
     * makes this throw RuntimeException.
     */
    public RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable,
            boolean cloneOnCopy, String elementName, Class keyClassType, Class valueClassType) {
        return new RelationFieldEntryAttribute(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClassType,
                valueClassType);
    }
}
