package com.melrebex.broker.common.digest.xml.relation;

import java.lang.reflect.Field;

/**
 * <pre>
 * {@link RelationFieldStruct} 에서 Field 정보 조사시
 * {@link Field} 에 대한 XML 출력 및 객체 초기화를 위해 사용될 구현체 생성 인터페이스다.
 * </pre>
 */
public abstract class RelationFieldEntryDelegator {

    /**
     * Builds one entry for the given field, receiving every flag and type that RelationFieldStruct
     * collected for it.
     */
    public abstract RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable,
            boolean cloneOnCopy, String elementName, Class keyClassType, Class valueClassType);

    /** 자신을 type member 로 라우팅 테이블에 등록 */
    protected final void regist(short type) {
        // The type code is the key under which RelationFieldStruct finds this creator.
        RelationFieldStruct.registRelationFieldEntryDelegator(type, this);
    }
}
