/*
 * Resolves the argument as a static field reference through ReflectUtil and rethrows lookup
 * failures that come back as returned exceptions.
 */
package com.melrebex.broker.util.convertor;

import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ReflectUtil;

public final class ObjectValueFinder implements IValueFinder{

	@Override
	public Object extract(String value) {
		// The length check runs before trimming, so input shorter than 3 characters gives null.
		if(value == null || value.length() < 3){
			return null;
		}
		Object obj = ReflectUtil.getStaticFieldValue(value.trim(), DigestClassLoader.getClassloader());
		if(obj instanceof RuntimeException){
			throw (RuntimeException) obj; 
		}
		return obj;
	}

}
