/*
 * Parses the argument as a decimal int; non-numeric text throws NumberFormatException.
 */
package com.melrebex.broker.util.convertor;

public class IntegerConvert implements IValueFinder<Integer>{
	
	@Override
	public Integer extract(String value) {
		return Integer.parseInt(value, 10);
	}

}
