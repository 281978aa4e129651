/*
 * Declares a string-keyed attribute store with raw, defaulted, string, numeric, boolean and
 * class-typed reads, and it inherits stream serialization from StreamSerializable.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.StreamSerializable;

/****************************************************************************
 * Attribute Data Container， Attr 操作的基本接口
 ****************************************************************************/
public abstract interface AttrBase extends StreamSerializable{

    public abstract Object getDefaultAttribute(String key);

    public void setAttribute(String key, Object value);

    // 可能为 null
    public Object getAttribute(String key);
    
    public Object getAttribute(String key, Object defaultValue);
    
    public String getStringAttribute(String key);

    // 可能为 null
    public Number getNumericAttribute(String key);

    public boolean getBooleanAttribute(String key);

    /**
     * The type argument names the class the caller expects the value to have.
     */
    public <T> T getTypedAttribute(String property, Class<T> type);
}
