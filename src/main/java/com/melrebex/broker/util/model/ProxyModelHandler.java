/*
 * Base for factories that build one MethodFilter per model method; ProxyModelContext instantiates
 * each subclass reflectively and then sets the interface it serves.
 */
package com.melrebex.broker.util.model;

import java.lang.reflect.Method;

public abstract class ProxyModelHandler {

    Class type = null;

    final Class getType() {
        return type;
    }

    final void setType(final Class type) {
        this.type = type;
    }

    /**
     * 
     * モデルのメソッドに対応するMethodFilterを生成するファクトリメソッドです<br>
     *
     * @param method
     * @return
     */
    public abstract MethodFilter make(Method method);

}
