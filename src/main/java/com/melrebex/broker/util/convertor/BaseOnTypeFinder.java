/*
 * Converts the raw string according to the target type through TypeConvertUtil. Its
 * Integer.MAX_VALUE priority sorts it after lower-priority contexts such as
 * CommonValueFinderContext.
 */
package com.melrebex.broker.util.convertor;

import com.melrebex.broker.util.TypeConvertUtil;

public final class BaseOnTypeFinder implements IValueFinderContext{

	@Override
	public void setContext(ValueFinderContext context) {
	}
	
	@Override
	public int getPriority() {
		return Integer.MAX_VALUE;
	}

	@Override
	public final Object extractValue(String value, Class targetClass) {
		Object obj = TypeConvertUtil.getParamValueBaseOnType(targetClass,  value);
		// The converter reports failure by returning an exception, so it is rethrown here.
		if(obj instanceof RuntimeException){
			throw (RuntimeException) obj; 
		}
		return obj;
	}
}
