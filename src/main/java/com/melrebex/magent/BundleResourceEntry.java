/*
 * One named group of key-to-text properties, filled by MemberField-driven XML loading. getProperty
 * returns null for an absent key.
 */
package com.melrebex.magent;

import com.melrebex.broker.annotation.MemberField;

import java.util.HashMap;

public final class BundleResourceEntry
{
	public final String getName(){
		return name;
	}
	
	public final String getProperty(String name){
		return map.get(name);
	}
	

	
	@MemberField
	private String name = null;

	@MemberField(elementName=".body", clazz=String.class)
	private final HashMap<String, String> map = new HashMap<String, String>();
}
