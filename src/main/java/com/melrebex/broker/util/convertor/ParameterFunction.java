package com.melrebex.broker.util.convertor;

/**
 * A named function reachable from parameter text.
 */
public interface ParameterFunction {

	/**
	 *if function like 'str.length', syntax get 'length'.<br> 
	 */
	public Object evaluate(String syntax);
	
}
