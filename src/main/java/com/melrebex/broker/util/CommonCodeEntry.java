/*
 * Holds one code of a code group as id, name and description attributes.
 * CommonCodeTable.registCode creates these entries and later overwrites their name and description
 * in place.
 */
package com.melrebex.broker.util;

public final class CommonCodeEntry extends AttrBaseModel {
	private static final long serialVersionUID = 8603853480669907182L;
public static final String KEY_CODE_ID = "code-id";
public static final String KEY_CODE_NAME = "code-name";
public static final String KEY_CODE_DESC = "code-description";
	CommonCodeEntry(String id, String name, String desc) {
		setAttribute(KEY_CODE_ID, id);
		setAttribute(KEY_CODE_NAME, name);
		setAttribute(KEY_CODE_DESC, desc);
	}
}
