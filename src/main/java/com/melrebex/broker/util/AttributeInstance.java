/*
 * Attribute holder contract that adds change listener registration and a read-only export map.
 */
package com.melrebex.broker.util;

import java.util.Map;

public interface AttributeInstance extends AttrBase{

	public void registEventListener(AttributeInstanceEventListener listener);
	public void removeEventListener(AttributeInstanceEventListener listener);
	public Map<String,Object> getExportMap();
}
