/*
 * Converts the argument text after := into a value.
 */
package com.melrebex.broker.util.convertor;

public interface IValueFinder<T> {

	public T extract(String value);
	
}
