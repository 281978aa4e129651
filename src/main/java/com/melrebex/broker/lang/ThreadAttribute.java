/*
 * Stores values per thread under registered string keys. Each key has a CacheEntry that maps
 * thread ids to values. Because values are keyed by id rather than held in ThreadLocal, any thread
 * can read, copy or remove another thread's values through the id-based methods. Keys must be
 * registered before use, since getEntry throws for unknown ones. Static blocks register the
 * error-stack, locale, charset and async-daemon keys, which back the typed helpers at the end of
 * the class.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.Utilities;

import java.util.List;
import java.util.Map;

public final class ThreadAttribute {
	
	/**
	 * Holds the values of one attribute key for every thread, keyed by thread id. The methods
	 * without an id argument use the current thread's id.
	 */
	private static final class CacheEntry {
		final ArrayMap<Long, Object> map = new ArrayMap<Long, Object>();
		final String key;
		final String desc;
		public CacheEntry(String key, String desc){
			this.key = key;
			this.desc = desc;
		}
		public final String getKey(){
			return key;
		}
		public final String getDesc(){
			return desc;
		}
		
		final Object setAttribute(Object value){
			return setAttribute(new Long(Thread.currentThread().getId()), value);
		}
		final Object setAttribute(Long id, Object value){
			return map.put(id, value);
		}
		
		final Object getAttribute(){
			return getAttribute(new Long(Thread.currentThread().getId()));
		}

		final Object getAttribute(Long id){
			return map.get(id);
		}
		
		final Object removeAttribute(){
			return removeAttribute(new Long(Thread.currentThread().getId()));
		}
		final Object removeAttribute(Long id){
			return map.remove(id);
		}

		/**
		 * Copies this key's value for the given thread into the copy map, and removes it first if
		 * asked. A null value is skipped, so the copy holds only keys that have values.
		 */
		final void dumpMap(Long id, Map<String, Object> copy, boolean remove) {
			Object value = remove ? map.remove(id) : map.get(id);
			if (value == null) return;

			copy.put(key, value);
        }
		
		final Long[] getThreadIds(){
			return map.getKeyList().toArray(new Long[map.size()]);
		}
	}
	
	/**
	 * Re-registering a key replaces its entry with a new, empty one, so values stored under the
	 * old entry are dropped. The change is reported on System.err.
	 */
	public static final void regist(String key, String desc){
		CacheEntry old = infos.put(key, new CacheEntry(key, desc));
		if (old != null) {
			System.err.println(ResourceContext.getBundledMessage( "thread.attribute.entry.changed"
					, key, desc, old.getKey(), old.getDesc() ));
		}
			
	}

	/**
	 * Adds the thread ids from every key, so an id appears once for each key it holds a value
	 * under.
	 */
	public static final void dumpManageIds(List<Long> list) {
		int length = infos.size();
		for (int i = 0; i < length; i++) {
			CacheEntry entry = infos.getValueByIndex(i);
			list.addAll(entry.map.getKeyList());
		}
	}

	public static final void dumpThreadAttribute(Long threadId, Map<String, Object> map, boolean remove) {
		int length = infos.size();
		for (int i = 0; i < length; i++) {
			CacheEntry entry = infos.getValueByIndex(i);
			entry.dumpMap(threadId, map, remove);
		}
    }
	@SuppressWarnings("unused")
	public static final void removeThreadInfo(List<Long> manageIds) {
		int length = infos.size();
		for (int i = 0; i < length; i++) {
			CacheEntry entry = infos.getValueByIndex(i);
			
			// Each listed thread id is removed from every registered key.
			for(Long label : manageIds) {
				entry.removeAttribute(label);
			}
		}
	}

	public static final <T> T getTypedAttribute(String key, Object dv, Class<T> z){
		return Utilities.convert(getAttribute(key, dv), z);
	}
	public static final Object getAttribute(String key, Object dv){
		// A stored null and a missing value both return the default, so the two cannot be told
		// apart.
		Object obj = getEntry(key).getAttribute();
		return obj == null ? dv : obj;
	}

	public static final <T> T getTypedAttribute(long id, String key, Object dv, Class<T> z){
		return Utilities.convert(getAttribute(id, key, dv), z);
	}
	public static final Object getAttribute(long id, String key, Object dv){
		Object obj = getEntry(key).getAttribute(Long.valueOf(id));
		return obj == null ? dv : obj;
	}

	public static final <T> T removeAttribute(String key, Class<T> z){
		return Utilities.convert(removeAttribute(key), z);		
	}
	public static final Object removeAttribute(long id, String key){
		return getEntry(key).removeAttribute(Long.valueOf(id) );
	}
	public static final Object removeAttribute(String key){
		return getEntry(key).removeAttribute();
	}

	public static final Object setAttribute(String key, Object value){
		return getEntry(key).setAttribute(value);
	}

	public static final Long[] getAttributeThread(String key){
		return getEntry(key).getThreadIds();
	}
	
	/**
	 * This field is declared above the static blocks that call regist. Static initialisers run in
	 * source order, so moving it below them would leave it null when they run.
	 */
	private static final ArrayMap<String, CacheEntry> infos = new ArrayMap<String, CacheEntry>();

	static final CacheEntry getEntry(String key){
		CacheEntry entry = infos.get(key);
		if (entry == null) throw new RuntimeException("unregist.thread.attribute.key:"+key);
		return entry;
	}
	
	private static final String KEY_ERROR_STACK = ThreadAttribute.class.getName().concat(".errstack");
	static {
		regist(KEY_ERROR_STACK, "thread.attribute.index.error.stack");
	}

	//기본 지원 기능
	private static final String KEY_LOCALE = ThreadAttribute.class.getName().concat(".locale");
	static {
		regist(KEY_LOCALE, "thread.attribute.index.locale");
	}

	//기본 지원 기능
	private static final String KEY_CHARSET = ThreadAttribute.class.getName().concat(".charset");
	static {
		regist(KEY_CHARSET, "thread.attribute.index.charset");
	}

	private static final String KEY_ASYNC_DEAMON = ThreadAttribute.class.getName().concat(".deamon");
	static {
		regist(KEY_ASYNC_DEAMON, "thread.attribute.index.async.deamon");
	}

	public static final <T> T getTypedAttribute(String attrKey, Class<T> clazz){
		return getTypedAttribute(attrKey, null, clazz);
	}
	public static final Object getAttribute(String attrKey){
		return getAttribute(attrKey, null);
	}

	public static final boolean getBooleanAttribute(String attrKey){
		Object obj = getAttribute(attrKey);
		return obj == null ? false : TypeConvertUtil.getBoolean(obj);
	}

	public static final int pushError(Throwable t) {
		// First call: no chain exists, so one is created from the throwable and 0 is returned.
		// Later calls return whatever addStack returns for the existing chain.
		ThreadStackChain stacks = getTypedAttribute(KEY_ERROR_STACK, ThreadStackChain.class);
        if (stacks == null) {
            setAttribute(KEY_ERROR_STACK, new ThreadStackChain(t));
            return 0;
        } else
            return stacks.addStack(t);
    }

    public static final ThreadStackChain popupError(){
    	// Reads the current chain without removing it. clearError is the call that removes it.
    	return getTypedAttribute(KEY_ERROR_STACK, ThreadStackChain.class);
    }

    public static final ThreadStackChain clearError(){
    	return (ThreadStackChain) removeAttribute(KEY_ERROR_STACK);
    }

    public static final String getCharset(){
    	// Falls back to Constant.FILE_ENCODING when the thread has set no charset.
    	return (String) getTypedAttribute(KEY_CHARSET, Constant.FILE_ENCODING, String.class);
    }
    public static final void setCharset(String s){
    	setAttribute(KEY_CHARSET, s);
    }
    

    public static final String getLocale(){
    	// Falls back to Constant.LOCALE when the thread has set no locale. getBundledMessage uses
    	// this value to pick its table.
    	return (String) getTypedAttribute(KEY_LOCALE, Constant.LOCALE, String.class);
    }
    public static final void setLocale(String s){
    	setAttribute(KEY_LOCALE, s);
    }

	public static final boolean isAsyncDeamon(){
		return getTypedAttribute(KEY_ASYNC_DEAMON, Boolean.FALSE, Boolean.class).booleanValue();
	}
	public static final void setAsyncDeamon(){
		// Stores true for the current thread. isAsyncDeamon reports false until this has been
		// called.
		setAttribute(KEY_ASYNC_DEAMON, true);
	}

}
