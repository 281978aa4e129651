/*
 * Maps names to numeric values and back for the public static final byte, short, int and long
 * fields of classes, read through reflection. An optional name prefix filters the fields and is
 * cut off the stored name. Entries live in one ArrayMap keyed by name, and getKey provides the
 * lookup from value to name. isValidField marks fields it rejects with Integer.MIN_VALUE and
 * fields it cannot read with Long.MIN_VALUE.
 */
package com.melrebex.broker.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

public final class ClassConstantsMap {
	
	public static final String UNKNOWN = "~unknown~";
	public ClassConstantsMap(final Class[] classes, final String prefix) {
		for (Class clazz : classes) {
			extractClassConstantsMap(clazz, prefix, map);
		}
	}
	public ClassConstantsMap(final Class clazz, final String prefix) {
		extractClassConstantsMap(clazz, prefix, map);
	}
	public final void appendConstants(Class clazz, String prefix) {
		extractClassConstantsMap(clazz, prefix, map);
	}
	/**
	 * An unknown name gives Long.MIN_VALUE.
	 */
	public final long getConstantValue(String name) {
		Long value = map.get(name);
		return value == null ? Long.MIN_VALUE : value;
	}
	/**
	 * With no entry for the value, the result is "unknown:" followed by the number, for example
	 * "unknown:42".
	 */
	public final String getConstantName(long type) {
		return getConstantName(type, "unknown:" + String.valueOf(type));
	}
	public final String getConstantName(long type, String defaultValue) {
		String name = map.getKey(type);
		return name == null ? defaultValue : name;
	}
	public final synchronized void registConstant(final String name, final long code) {
		map.put(name, code);
	}
	/**
	 * The int is widened to long so that it compares equal to the stored Long values.
	 */
	public final boolean containConstantKey(final int key) {
		return map.containsValue((long) key);
	}
	final ArrayMap<String, Long> map = new ArrayMap<String, Long>();
	
	public final ArrayMap<String, Long> getMap() {
		return map;
	}
	/**
	 * With prefix "EVENT_", the field EVENT_START is stored under "START". A later field with the
	 * same stripped name replaces the earlier entry. A constant whose real value equals
	 * Integer.MIN_VALUE or Long.MIN_VALUE is skipped, because those values double as the reject
	 * markers.
	 */
	static final void extractClassConstantsMap(Class clazz, String prefix, Map<String, Long> map) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (prefix != null && !field.getName().startsWith(prefix)) continue;
			long code = isValidField(field, prefix);
			if (code != Long.MIN_VALUE && code != Integer.MIN_VALUE) {
				Long tmp = map.put(prefix == null ? field.getName() : field.getName().substring(prefix.length()), code);
				if (tmp != null) {
					tmp.intValue();
				}
			}
		}
	}
	/**
	 * Keeps every value isValidField does not mark with Integer.MIN_VALUE, in the order
	 * getDeclaredFields returns the fields. It then copies the list into a primitive array.
	 */
	public static final long[] extractConstants(Class clazz, String prefix) {
		ArrayList<Long> list = new ArrayList<Long>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			long code = isValidField(field, prefix);
			if (code != Integer.MIN_VALUE) {
				list.add(code);
			}
		}
		
		long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
	/**
	 * The value comes back widened to long. A name without the prefix, a field that is not public,
	 * static and final, or any other field type gives Integer.MIN_VALUE, and a failed read gives
	 * Long.MIN_VALUE. Passing null to the getters works because only static fields get this far.
	 */
	private static final long isValidField(Field field, String prefix) {
		int mod = field.getModifiers();
		if (prefix != null) {
			if (!field.getName().startsWith(prefix)) return Integer.MIN_VALUE;
		}
		if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)) return Integer.MIN_VALUE;
		field.setAccessible(true);
		if (field.getType().equals(byte.class)) {
			try {
				return field.getByte(null);
			} catch (Throwable thw) {
				return Long.MIN_VALUE;
			}
		}
		if (field.getType().equals(short.class)) {
			try {
				return field.getShort(null);
			} catch (Throwable thw) {
				return Long.MIN_VALUE;
			}
		}
		if (field.getType().equals(int.class)) {
			try {
				return field.getInt(null);
			} catch (Throwable thw) {
				return Long.MIN_VALUE;
			}
		}
		if (field.getType().equals(long.class)) {
			try {
				return field.getLong(null);
			} catch (Throwable thw) {
				return Long.MIN_VALUE;
			}
		}
		return Integer.MIN_VALUE;
	}
}
