/*
 * Integer codes for changes to plain, map and list attributes and for a modified child, with EVENT
 * built over the EVENT_ constants through ClassConstantsMap.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.util.ClassConstantsMap;

public interface PackageConstant {

	public static final int EVENT_NORMAL_ATTRIBUTE_CHANGE = 1;
	public static final int EVENT_NORMAL_ATTRIBUTE_ADD = 2;
	public static final int EVENT_NORMAL_ATTRIBUTE_REMOVE = 3;
	
	public static final int EVENT_MAP_ATTRIBUTE_ADD = 4;
	public static final int EVENT_MAP_ATTRIBUTE_CHANGE = 5;
	/**
	 * Remove is 12, out of step with its group, so 1 to 12 are all in use and a new code starts at
	 * 13.
	 */
	public static final int EVENT_MAP_ATTRIBUTE_REMOVE = 12;
	public static final int EVENT_MAP_ATTRIBUTE_ARRANGE = 6;
	
	public static final int EVENT_LIST_ATTRIBUTE_ADD = 7;
	public static final int EVENT_LIST_ATTRIBUTE_CHANGE = 8;
	public static final int EVENT_LIST_ATTRIBUTE_REMOVE = 9;
	public static final int EVENT_LIST_ATTRIBUTE_ARRANGE = 10;
	
	public static final int EVENT_CHILD_MODIFIED = 11;
	
	public static final ClassConstantsMap EVENT =  new ClassConstantsMap(PackageConstant.class, "EVENT_");
}
