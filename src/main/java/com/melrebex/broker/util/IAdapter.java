/*
 * Converts a value of type S into a result of type R, under a name.
 */
package com.melrebex.broker.util;

public interface IAdapter<S, R> {

	public String getName();

	public R adapt(S data) throws Throwable;

}
