/*
 * Named runner that invokes an executable model with a single argument and returns the result,
 * possibly throwing.
 */
package com.melrebex.broker.model;

public interface Executor<PROCESS extends ExecutableModel>{
	public String getName();
	public Object invoke(PROCESS process, Object arg) throws Throwable;
}
