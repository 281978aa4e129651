/*
 * Registers one factory that builds RelationFieldEntryImpl objects for relation types 5, 0, 3 and
 * 1.
 */
package com.melrebex.broker.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * 기본 {@link RelationFieldEntry} 구현체 ({@link RelationFieldEntryImpl}) 생성기.
 * 여러 관계 타입 식별자에 대해 자신을 등록한다.
 */
public final class RelationFieldEntryDelegatorImpl extends RelationFieldEntryDelegator {

    public static final void load(Attributes attr) {
        // A single instance is registered under all four type codes, so each of those types gets
        // the same create behaviour.
        RelationFieldEntryDelegatorImpl impl = new RelationFieldEntryDelegatorImpl();
        impl.regist((short) 5);
        impl.regist((short) 0);
        impl.regist((short) 3);
        impl.regist((short) 1);
    }

    /**
     * Forwards all arguments unchanged and returns a new entry on each call.
     */
    public final RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable,
            boolean cloneOnCopy, String elementName, Class keyClassType, Class valueClassType) {
        return new RelationFieldEntryImpl(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClassType, valueClassType);
    }
}
