/*
 * Attribute names under which CommonConfigure keeps a registered key, its default value and its
 * description.
 */
package com.melrebex.broker.util;

public final class CommonConfigureEntry extends AttrBaseModel {
	private static final long serialVersionUID = 1879996779433271325L;
public static final String KEY = "KEY";
public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
public static final String DESC = "DESC";
}
