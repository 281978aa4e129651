/*
 * Builds a two-way lookup between names and values of a class's public static final fields. It
 * gathers them by reflection from the class, its interfaces and its superclasses, and stores them
 * in an ArrayMap. The map supports finding a value by name and a name by value.
 */
package com.melrebex.broker.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public final class FinalFieldMap<T> {
	public static final String UNKNOWN = "~unknown~";
	final ArrayMap<String, T> map = new ArrayMap<String, T>();
	public FinalFieldMap(Class clazz, String prefix, boolean fullPath) {appendConstants(clazz, prefix, fullPath);}
	public final void appendConstants(Class clazz, String prefix, boolean fullPath) {extractClassConstantsMap(clazz, prefix, fullPath, map);}	
	public final T getConstantValue(String name) {return (T) map.get(name);}	
	public final String getConstantName(T value) {return getConstantName(value, UNKNOWN);}
	public final String getConstantName(T value, String defaultValue) {
		String name = map.getKey(value);
		return name==null ? defaultValue : name;
	}	
	public final synchronized void registConstant(String key, T value) {map.put(key, value);}	
	public final boolean containConstantName(String key) {return map.containsKey(key);}
	public final boolean containConstantValue(T value) {return map.containsValue(value);}
	public final SequenceMap<String, T> getMap() {return map.getGhostMap();}
	// collects public static final fields of the class, its interfaces and super classes
	static final void extractClassConstantsMap(Class clazz, String prefix, boolean fullPath, final Map map) {
		if (clazz == null) return;	
		Object value;String key;
		Field [] fields = clazz.getDeclaredFields();
		for (int i=0,length=fields.length;i<length;i++) {
			Field field = fields[i];
			value = isValidField(field, prefix);
			if (value==null) continue;
			else key = prefix==null||fullPath ? field.getName() : field.getName().substring(prefix.length());
			// Declared fields are visited before interfaces and superclasses, so a subclass
			// constant shadows a same-named inherited one.
			if (map.containsKey(key)) continue;
			else map.put(key,value);
		}
		//LOOK INTO INTERFACES
		Class [] intfaces = clazz.getInterfaces();
		for (int i=0,length=intfaces.length;i<length;i++) extractClassConstantsMap(intfaces[i], prefix, fullPath, map);
		//LOOK INTO SUPER CLASS
		Class superClass = clazz.getSuperclass();
		extractClassConstantsMap(superClass, prefix, fullPath, map);
	}
	private static final <T> T isValidField(Field field, String prefix) {
		T code;
		int mod = field.getModifiers();		
		// Fields that are not public static final, or that miss the prefix, are rejected; fields
		// holding null or failing access also return null and so are never recorded.
		if ((prefix!=null&&!field.getName().startsWith(prefix))||!Modifier.isPublic(mod)||!Modifier.isStatic(mod)||!Modifier.isFinal(mod)) return null;
		try {code = (T) field.get(null);} 
		catch (Throwable thw) {code = null;}	
		return code;
	}
}
