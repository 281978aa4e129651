/*
 * Registers a factory that builds RelationFieldEntryDepend objects for relation type 6.
 */
package com.melrebex.broker.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * Depend field 에 대한 {@link RelationFieldEntry} 구현체 생성기 
 */
public final class RelationFieldEntryDelegatorDepend extends RelationFieldEntryDelegator {

    /**
     * Each call creates a new instance and registers it under type 6 through regist.
     */
    public static final void load(Attributes attr) {
        RelationFieldEntryDelegatorDepend impl = new RelationFieldEntryDelegatorDepend();
        impl.regist((short) 6);
    }

    private RelationFieldEntryDelegatorDepend() {
        super();
    }

    /**
     * Passes every argument unchanged to the RelationFieldEntryDepend constructor and returns the
     * new entry.
     */
    public final RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable,
            boolean cloneOnCopy, String elementName, Class keyClassType, Class valueClassType) {
        return new RelationFieldEntryDepend(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClassType, valueClassType);
    }
}
