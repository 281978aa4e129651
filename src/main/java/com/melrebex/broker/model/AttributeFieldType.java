/*
 * Byte codes for attribute value types. Each code is also the index of its name in
 * FIELD_TYPE_NAMES, so the constants and the array must keep the same order.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public final class AttributeFieldType{
	
	public static final byte
		STRING = 0,
		NUMBER = 1,
		BOOLEAN = 2,
		MODEL = 3,
		LIST = 4,
		MAP = 5,
		OBJECT = 6,
		CDATA = 7,
		REAL = 8
	;
	
	public static final String[] FIELD_TYPE_NAMES = {
		"STRING", "NUMBER", "BOOLEAN", "MODEL", "LIST", "MAP", "OBJECT", "CDATA", "REAL"
	};
		
	public static final byte MAX_INDEX = 8;
	
	/**
	 * A code from 0 to MAX_INDEX indexes the name array directly, so 4 gives "LIST". Any other
	 * code is passed to ExceptionGW with an out-of-range message, and null is returned.
	 */
	public static final String getTypeName(byte type){
		if(0 <= type && type <= MAX_INDEX){
			return FIELD_TYPE_NAMES[type];
		}else{
            ExceptionGW.filterMessage(
            	131071,
            	ResourceContext.getBundledMessage("out.of.type.range", String.valueOf(type))
            );
            return null;
		}
	}
}
