/*
 * Static configuration store backed by one ValueChainedProperties. At class load it reads from the
 * stream for system property env.uri, or otherwise from the classpath resource named by env.path,
 * which defaults to env.properties. More sources can be merged through load and initFromResource;
 * load logs failures instead of throwing. regist attaches a default value and description to a
 * key, and getProperty falls back to that default when the store has no value.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public final class CommonConfigure {
	
	/**
	 * Progress is printed to standard output only when system property verbos equals "true",
	 * ignoring case.
	 */
	private static final boolean ECHO = System.getProperty("verbos", "false").equalsIgnoreCase("true"); 
	private static final ValueChainedProperties prop = new ValueChainedProperties(true);
	static {
		final String uri = System.getProperty("env.uri");
		final String path = System.getProperty("env.path", "env.properties");
		if (ECHO) {
			System.out.println("CommonConfigure initialize");
			System.out.println("check for config uri:" + String.valueOf(uri));
			System.out.println("check for config path:" + String.valueOf(path));
		}
		
		InputStream in = null;
		try {
			in = uri == null ? ClassLoader.getSystemResourceAsStream(path) : IOUtil.getInputStream(uri);
			if (in != null) {
				load(in);
			}
		} finally {
			ObjectFinalizer.close(in);
		}
		if (ECHO) {
			System.out.println("check for config values:" + Descripter.makeDescription(prop.getValueMap()));
		}
	}
	/**
	 * A null gives a new empty string; any other object gives its toString with surrounding
	 * whitespace removed.
	 */
	public final String trim(Object obj) {
		if (obj == null) return new String();
		return obj.toString().trim();
	}
	/**
	 * The path is resolved by Class.getResourceAsStream, relative to clazz unless it starts with
	 * "/". A missing resource loads nothing.
	 */
	public final static void initFromResource(Class clazz, String path) throws Exception {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(path);
			if (in != null) {
				load(in);
			}
		} finally {
			ObjectFinalizer.close(in);
		}
	}
	public static final void load(File file, String encode) {
		try {
			prop.load(file, encode);
		} catch (Throwable thw) {
			CommonLogGW.error("load.configure.error", thw);
		}
	}
	public static final void load(InputStream in) {
		try {
			prop.load(in);
		} catch (Throwable thw) {
			CommonLogGW.error("load.configure.error", thw);
		}
	}
	public static final Map<String, Object> getPropertyMap() {
		return prop.getValueMap();
	}

	/**
	 * The raw stored value is handed to TypeConvertUtil.convert to produce an object of the
	 * requested type.
	 */
	public static final <T> T getAttribute(String key, Class<T> clazz) {
		Object value = prop.get(key, null);
		return TypeConvertUtil.convert(value, clazz, false);
	}
	public static final void setAttribute(String key, Object value) {
		prop.put(key, value);
	}
	public static final void setProperty(String key, String value) {
		prop.registFixedAttribute(key, value);
	}
	public static final String getProperty(String key) {
		return getProperty(key, null);
	}
	/**
	 * The lock on prop keeps the lookup and the write-back of a default together. A stored value
	 * is returned through String.valueOf. Otherwise a non-null caller default is returned without
	 * being stored. Failing that, the DEFAULT_VALUE of the key's entry is stored and returned, so
	 * later calls read it directly. getEntry creates an empty entry for a key that was never
	 * registered.
	 */
	public static final String getProperty(String key, String defaultValue) {
		String tmp = null;
		synchronized (prop) {
			Object val = prop.get(key, null);
			if (val == null) {
				if (defaultValue != null) return defaultValue;
				CommonConfigureEntry entry = getEntry(key);
				if (entry == null) {
					CommonLogGW.warn(ResourceContext.getBundledMessage("missing.system.env.entry", key, DebugStack.make("warn")));
				}
				tmp = entry == null ? Constant.BLANK_STRING : entry.getStringAttribute(CommonConfigureEntry.DEFAULT_VALUE);
				prop.put(key, tmp);
				return tmp;
			}
			return String.valueOf(val);
		}
	}
	
	/**
	 * Only "true" in any letter case gives true, so "yes" or "1" gives false.
	 */
	public static final boolean getBoolean(String key) {
		String value = getProperty(key);
		return value != null && value.equalsIgnoreCase("true");
	}
	/**
	 * A missing or unparsable value gives 0, so "12a" gives 0.
	 */
	public static final int getInteger(String key) {
		String value = getProperty(key);
		if (value == null) return 0;
		try {
			return Integer.parseInt(value);
		} catch (Throwable thw) {
		}
		return 0;
	}
	/**
	 * Same fallback as getInteger: a value that Long.parseLong rejects gives 0.
	 */
	public static final long getLong(String key) {
		String value = getProperty(key);
		if (value == null) return 0;
		try {
			return Long.parseLong(value);
		} catch (Throwable thw) {
		}
		return 0;
	}
	/**
	 * A KEY already set means the key was registered before. A warning is logged, but the new
	 * default and description still overwrite the old ones. The description is first passed
	 * through the resource bundle lookup.
	 */
	public static final void regist(final String key, String defaultValue, String desc) {
		CommonConfigureEntry entry = getEntry(key);
		if (entry.getStringAttribute(CommonConfigureEntry.KEY) != null) {
			CommonLogGW.warn(ResourceContext.getBundledMessage(ResourceContext.getBundledMessage("duplicate.env.define", key), DebugStack.make("create")));
		}
		entry.setAttribute(CommonConfigureEntry.KEY, key);
		entry.setAttribute(CommonConfigureEntry.DEFAULT_VALUE, defaultValue);
		entry.setAttribute(CommonConfigureEntry.DESC, ResourceContext.getBundledMessage(desc));
	}
	private final static ArrayMap<String, CommonConfigureEntry> entries;
	static {
		entries = new ArrayMap<String, CommonConfigureEntry>();
	}
	/**
	 * Never returns null. A key not seen before gets a new empty entry, which is stored under the
	 * lock on entries.
	 */
	private static CommonConfigureEntry getEntry(String key) {
		synchronized (entries) {
			CommonConfigureEntry entry = entries.get(key);
			if (entry != null) return entry;
			entry = new CommonConfigureEntry();
			entries.put(key, entry);
			return entry;
		}
	}
}
