/*
 * Byte codes for attribute kinds, string-like values 1 to 4 and object values 5 to 8, with
 * getTypeName turning a code back into its constant name through a private ClassConstantsMap over
 * the TYPE_ fields.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ClassConstantsMap;

public final class ProxyAttributeType {
	//////////////////////////////////////////////// STRING Type////////////////////////////////////////////////
	// Plain String
	public static final byte TYPE_STRING = 1;
	// xml CDATA String
	public static final byte TYPE_CDATA = 2;
	// Numeric String
	public static final byte TYPE_NUMBER = 3; 
	// Boolean String
	public static final byte TYPE_BOOLEAN = 4;
	
	//////////////////////////////////////////////// Object Type////////////////////////////////////////////////
	// ProxyModel Instance
	public static final byte TYPE_MODEL = 5;
	// List Instance
	public static final byte TYPE_LIST = 6;
	// Map Instance
	public static final byte TYPE_MAP = 7;
	// General Java Bean
	public static final byte TYPE_OBJECT = 8;
	
	private static final ClassConstantsMap MAP =  new ClassConstantsMap(ProxyAttributeType.class, "TYPE_");
	
	public static final String getTypeName(byte type) {
		String name = MAP.getConstantName(type, Constant.BLANK_STRING);
		// The == test matches only the very default object passed above, which marks a code with
		// no name, such as 9, and that code then raises a RuntimeException with the bundled
		// unknown.type message.
		if (name == Constant.BLANK_STRING) {
			throw new RuntimeException(ResourceContext.getBundledMessage("unknown.type", String.valueOf(type)));
		}
		return name;
	}
}
