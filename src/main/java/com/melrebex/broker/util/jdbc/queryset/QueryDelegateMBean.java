/*
 * Management interface for the delegate query bean, plus the prefix used to build its object name.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.util.ISelector;

public interface QueryDelegateMBean {

    public static final String OBJECT_NAME_PREFIX = "delegate.query:agent=";

    public Object executeDelegateQuerySetModel(String modelId, ISelector param);
}
