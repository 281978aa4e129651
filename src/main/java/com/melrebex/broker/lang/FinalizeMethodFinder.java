package com.melrebex.broker.lang;

import java.lang.reflect.Method;
import java.util.List;

/**
 * search finalize-method.
 *
 */
public interface FinalizeMethodFinder {
    /**
     * lookup method.
     * @param clazz finalize-method defined class
     * @param list finalize-method presist list
     */
    public void lookup(Class clazz,List<Method> list);
}
