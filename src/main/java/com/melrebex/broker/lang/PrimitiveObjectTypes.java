/*
 * Constants for handling primitive and basic types: empty argument and type arrays, a table of
 * types with a name table aligned index for index, short codes that are indexes into both, and a
 * name-to-class lookup map.
 */
package com.melrebex.broker.lang;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Primitive Object의 종류를 내장한 인터페이스.
 * 
 * 
 */
public interface PrimitiveObjectTypes {

	Object[] NULL_ARGS = new Object[0];
	Class<?>[] NULL_CLASS = new Class<?>[0];

	/**
	 * 빈 문자열을 나타내는 객체.
	 */
	String BLANK_STRING = new String();

	/**
	 * Eighteen entries: primitives at 0 to 7, their wrappers at 8 to 15 in the same order, String
	 * at 16 and Void at 17.
	 */
	Class<?>[] ARRAY_PRIMITIVE_TYPES = new Class<?>[] { boolean.class,
			byte.class, char.class, double.class, float.class, int.class,
			long.class, short.class,//
			Boolean.class, Byte.class, Character.class, Double.class,
			Float.class, Integer.class, Long.class, Short.class, String.class,
			Void.class };

	String TYPE_NAME_OF_BOOLEAN = "boolean";
	String TYPE_NAME_OF_BYTE = "byte";
	String TYPE_NAME_OF_DOUBLE = "double";
	String TYPE_NAME_OF_FLOAT = "float";
	String TYPE_NAME_OF_INT = "int";
	String TYPE_NAME_OF_SHORT = "short";
	String TYPE_NAME_OF_INTEGER = "integer";
	String TYPE_NAME_OF_LONG = "long";
	String TYPE_NAME_OF_STRING = "string";
	String TYPE_NAME_OF_NULL = "nill";

	/**
	 * Aligned with ARRAY_PRIMITIVE_TYPES index for index. Both int and Integer are named
	 * "integer", not "int", and the Void entry gets TYPE_NAME_OF_NULL.
	 */
	String[] ARRAY_PRIMITIVE_NAMES = new String[] {
			TYPE_NAME_OF_BOOLEAN,
			TYPE_NAME_OF_BYTE,
			"char",
			TYPE_NAME_OF_DOUBLE,
			TYPE_NAME_OF_FLOAT,
			TYPE_NAME_OF_INTEGER,
			TYPE_NAME_OF_LONG,
			TYPE_NAME_OF_SHORT,//
			TYPE_NAME_OF_BOOLEAN,
			TYPE_NAME_OF_BYTE,
			"char",
			TYPE_NAME_OF_DOUBLE,
			TYPE_NAME_OF_FLOAT,
			TYPE_NAME_OF_INTEGER,
			TYPE_NAME_OF_LONG,
			TYPE_NAME_OF_SHORT, TYPE_NAME_OF_STRING, TYPE_NAME_OF_NULL };

	/**
	 * Keys are lower-case and case-sensitive, and wrapper classes have no entries, so
	 * get("Integer") returns null while get("integer") returns int.class.
	 */
	Map<String, Class> PRIMITIVE_MAP = new HashMap<String, Class>() {

		private static final long serialVersionUID = 504885525509338585L;

		// Set only after every entry is stored. Until the first get, the map is empty, so size()
		// and isEmpty() report no entries.
		boolean init = false;

		private void initialize() {
			// super.put is used because the overridden put first calls Constant.unimplements().
			super.put(TYPE_NAME_OF_BOOLEAN, boolean.class);
			super.put(TYPE_NAME_OF_BYTE, byte.class);
			super.put("char", char.class);
			// Two names map to char.class here, and likewise "int" and "integer" both map to
			// int.class.
			super.put("character", char.class);
			super.put(TYPE_NAME_OF_DOUBLE, double.class);
			super.put(TYPE_NAME_OF_FLOAT, float.class);
			super.put(TYPE_NAME_OF_INT, int.class);
			super.put(TYPE_NAME_OF_INTEGER, int.class);
			super.put(TYPE_NAME_OF_LONG, long.class);
			super.put(TYPE_NAME_OF_SHORT, short.class);

			super.put(TYPE_NAME_OF_STRING, String.class);
			init = true;
		}

		@Override
		public synchronized Class get(Object key) {
			if (init == false) {
				initialize();
			}
			return super.get(key);
		}

		@Override
		public Class put(String key, Class value) {
			Constant.unimplements();
			return super.put(key, value);
		}

		@Override
		public Class remove(Object key) {
			Constant.unimplements();
			return super.remove(key);
		}

		@Override
		public void clear() {
			Constant.unimplements();
		}

		@Override
		public boolean containsKey(Object key) {
			// Returns false whatever the map holds, even after Constant.unimplements() returns.
			Constant.unimplements();
			return false;
		}

		@Override
		public boolean containsValue(Object value) {
			Constant.unimplements();
			return super.containsValue(value);
		}

		@Override
		public Set entrySet() {
			Constant.unimplements();
			return super.entrySet();
		}

		@Override
		public Set keySet() {
			Constant.unimplements();
			return super.keySet();
		}

		@Override
		public void putAll(Map map) {
			Constant.unimplements();
			super.putAll(map);
		}

		@Override
		public Collection values() {
			Constant.unimplements();
			return super.values();
		}
	};

	/**
	 * Each code is the index of its type in both arrays, e.g. INTEGER_CLASS 13 gives Integer.class
	 * and "integer"; Void at 17 has no code.
	 */
	short BOOLEAN_TYPE = 0;
	short BYTE_TYPE = 1;
	short CHAR_TYPE = 2;
	short DOUBLE_TYPE = 3;
	short FLOAT_TYPE = 4;
	short INTEGER_TYPE = 5;
	short LONG_TYPE = 6;
	short SHORT_TYPE = 7;
	short BOOLEAN_CLASS = 8;
	short BYTE_CLASS = 9;
	short CHAR_CLASS = 10;
	short DOUBLE_CLASS = 11;
	short FLOAT_CLASS = 12;
	short INTEGER_CLASS = 13;
	short LONG_CLASS = 14;
	short SHORT_CLASS = 15;
	short STRING_CLASS = 16;

	/**
	 * binary
	 */
	String TYPE_NAME_OF_BINARY = "binary";
	/**
	 * cycle-idc
	 */
	String TYPE_NAME_OF_CYCLE_IDC = "cycle-idc";
	/**
	 * list
	 */
	String TYPE_NAME_OF_LIST = "list";
}
