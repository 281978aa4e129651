package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.util.StringUtils;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <pre>
 * 해당 Field 에 대한 XML Generate, 초기화, 복사 처리를 위한 Element
 * 1) elementName - xml 요소명 (fixed)
 * 2) nullable - null 이어도 처리할 것인지
 * 3) entryType - 관계 설정에 대한 접근 방법 (TYPE_PARENT_ASSIGN, TYPE_MEMBER_FIELD, TYPE_CLONE_FIELD)
 * </pre>
 */
public abstract class RelationFieldEntry {

    public static final byte TYPE_PARENT_ASSIGN = 1;

    public static final byte TYPE_MEMBER_FIELD = 2;

    public static final byte TYPE_CLONE_FIELD = 3;

    final RelationFieldStruct struct;
    final Field field;
    final String fieldName;
    final String desc;
    final byte entryType;
    final short fieldType;

    final String elementName;

    // true ==> nullable, false ==> non-nullable
    boolean nullable = true;

    // true==> don't copy, false ==> copy
    boolean skipOnCopy = false;

    boolean cloneOnCopy = false;

    Class keyClassType = null;
    Class valueClassType = null;

    /**
     * The constructor makes the reflected field accessible, so subclasses can read and write
     * private fields through field.get.
     */
    RelationFieldEntry(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable, boolean cloneOnCopy,
            String elementName, Class keyClassType, Class valueClassType) {
        this.field = field;
        this.struct = struct;
        // The text is captured once from the Field and returned by toString.
        this.desc = field.toString();
        this.fieldName = field.getName();
        this.entryType = entryType;
        this.fieldType = fieldType;
        this.skipOnCopy = skipOnCopy;
        this.nullable = nullable;
        this.cloneOnCopy = cloneOnCopy;
        // The element name is stored trimmed, so surrounding whitespace never reaches the XML
        // name.
        this.elementName = StringUtils.trim(elementName);
        this.valueClassType = valueClassType;
        this.keyClassType = keyClassType;
        field.setAccessible(true);
    }

    /**
     * When true, copy is not meant to transfer this field.
     */
    public boolean isSkipOnCopy() {
        return skipOnCopy;
    }

    /** 주어진 branch 엘리먼트로 부터 초기화 */
    protected abstract void initialize(Object initObject, Element element) throws Throwable;

    /** 해당 값을 특정 Element 로 Generate */
    protected abstract void generate(Object object, Document document, Element element) throws Throwable;

    /** 대상 객체의 해당 필드값 복사 */
    protected abstract void copy(Object fromObject, Object toObject) throws Throwable;

    public String toString() {
        return desc;
    }
}
