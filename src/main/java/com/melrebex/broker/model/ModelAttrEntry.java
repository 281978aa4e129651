/*
 * Describes one model attribute through its reflected field and annotation; Model's sync methods
 * use getFieldValue as the value-map key.
 */
package com.melrebex.broker.model;

import java.lang.reflect.Field;

public interface ModelAttrEntry {

    Field getField();


    AttributeField getAnnotation();


    String getIndex();


    String getFieldName();


    String getFieldValue();


    String getDesc();


    byte getFieldType();


    String getFieldTypeStr();


    Object isUpdatableValue(AttributeModel model, Object newValue);

}
