/*
 * Interceptor step that receives the proxy, its arguments, and a handle for calling the next step.
 */
package com.melrebex.broker.util.model;

public abstract class MethodFilter {

    public abstract Object invoke(NextFilter next, ProxyModel proxy, Object[] params) throws Throwable;

    public static interface NextFilter {

        public Object invoke(ProxyModel proxy, Object[] params) throws Throwable;
    }
}
