/*
 * Callback for attribute changes, with type codes grouped by kind: 1 and 2 for plain attributes,
 * 10 to 12 for map-valued ones, 20 to 22 for list-valued ones, and 31 for a modified child.
 */
package com.melrebex.broker.util;

public interface AttributeInstanceEventListener {

	public static final int EVENT_CHANGE_NOTIFY = 0;
	public static final int NORMAL_ATTRIBUTE_CHANGE = 1;
	public static final int NORMAL_ATTRIBUTE_REMOVE = 2;
	public static final int MAP_ATTRIBUTE_ADD = 10;
	public static final int MAP_ATTRIBUTE_REMOVE = 11;
	public static final int MAP_ATTRIBUTE_ARRANGE = 12;
	public static final int LIST_ATTRIBUTE_ADD = 20;
	public static final int LIST_ATTRIBUTE_REMOVE = 21;
	public static final int LIST_ATTRIBUTE_ARRANGE = 22;
	
	public static final int CHILD_MODIFIED = 31;
	
	public void valueChanged(String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption);
}
