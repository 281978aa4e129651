/*
 * A value-resolution strategy that ValueFinderContext tries in ascending getPriority order.
 */
package com.melrebex.broker.util.convertor;

public interface IValueFinderContext {
	
	public void setContext(ValueFinderContext context);
	
	public int getPriority();
	
	public Object extractValue(String value, Class targetClass);
	
}
