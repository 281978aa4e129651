/*
 * Holds a code group's id and name as attributes, along with the map of its entries keyed by code
 * under KEY_CODE_MAP.
 */
package com.melrebex.broker.util;

public final class CommonCodeGroup extends AttrBaseModel {
	private static final long serialVersionUID = -7231552403657856267L;
public static final String KEY_CODE_GROUP_ID = "code-group-id";
public static final String KEY_CODE_GROUP_NAME = "code-group-name";
public static final String KEY_CODE_MAP = "code-group-map";
	CommonCodeGroup(String id, String name) {
		setAttribute(KEY_CODE_GROUP_ID, id);
		setAttribute(KEY_CODE_GROUP_NAME, name);
	}
	/**
	 * For KEY_CODE_MAP the default is a new empty ArrayMap. Every other name falls back to the
	 * AttrBaseModel default.
	 */
	@Override
	public final Object getDefaultAttribute(String name) {
		if (KEY_CODE_MAP.equals(name)) return new ArrayMap<String, CommonCodeEntry>();
		return super.getDefaultAttribute(name); 
	}
}
