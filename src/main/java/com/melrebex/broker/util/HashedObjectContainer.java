/*
 * Caches values by key and builds missing ones on demand through the subclass's make. A key whose
 * make throws or returns null is recorded in invalid with its reason, and the nullable flag set at
 * construction decides whether later lookups of it return null or throw. A null key maps to a
 * lazily built default instance. Each map access that matters runs under the container's own lock.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.List;

public abstract class HashedObjectContainer<K, V> {
	private final ArrayMap<K, V> map = new ArrayMap<K, V>();
	/**
	 * Holds the failure for each key that could not be built, so make is never called again for
	 * it.
	 */
	private final ArrayMap<K, RuntimeException> invalid = new ArrayMap<K, RuntimeException>();
	V defaultInstance = null;
	private final boolean nullable;
	protected HashedObjectContainer() {this(true);}
	protected HashedObjectContainer(boolean flag) {this.nullable = flag;}
	public final V getDefaultInstance() {
		if (defaultInstance == null) defaultInstance = makeDefaultInstance();
		if (defaultInstance == null) {
			CommonLogGW.error("DEBUG", new RuntimeException(ResourceContext.getBundledMessage("lookup.key.is.null.but.default.did.not.assign"))); //$NON-NLS-1$
			ExceptionGW.filterMessage(ResourceContext.getBundledMessage("lookup.key.is.null.but.default.did.not.assign")); //$NON-NLS-1$
			return null;
		} else return defaultInstance;
	}
	public final void setDefaultInstance(V defaultInstance) {this.defaultInstance = defaultInstance;}
	protected final List<K> getKeyList() {return map.getKeyList();}
	/**
	 * The entry is removed first; then the remove1 hook runs whether or not one existed.
	 */
	public final boolean remove(K key) {
		boolean flag = remove0(key);
		this.remove1(key);
		return flag;
	}
	protected final boolean remove0(K key) {
		synchronized (HashedObjectContainer.this) {
			if (map.remove(key) == null) return false;
			else return true;
		}
	}
	protected void remove1(K key) {}
	/**
	 * Returns false instead of throwing when a non-nullable container rethrows a stored failure.
	 */
	public final boolean isValideKey(K key) {
		try {
			V value = getInstance(key);
			if (value != null) return true;
			else return false;
		} catch (RuntimeException re) {return false;}
	}
	public final RuntimeException getInvalidReason(K key) {
		// The lookup comes first so that a key not yet tried gets a recorded reason.
		getInstance(key);
		RuntimeException re = invalid.get(key);
		if (re == null) return null;
		else return re;
	}
	public final boolean regist(K key, V value, boolean force) {
		synchronized (HashedObjectContainer.this) {
			if (force||!map.containsKey(key)) {map.put(key, value);return true;}
			else return false;
		}
	}
	public final void iterate(List<V> list) {
		synchronized (HashedObjectContainer.this) {
			for (int i=0,length=map.size();i<length;i++) list.add(map.getValueByIndex(i));
		}
	}
	/**
	 * returns the default instance for a null key, otherwise the cached or newly made instance
	 */
	public V getInstance(K key) {
		if (key == null) return getDefaultInstance();
		else return lookup(key);
	}
	protected final V get(K key) {return map.get(key);}
	protected abstract V make(K key) throws Throwable;
	private final V lookup(K key) {
		V instance = null;
		synchronized (HashedObjectContainer.this) {
			instance = this.get(key);
			if (instance != null) return instance;
			else {
				RuntimeException re = invalid.get(key);
				if (re != null) {
					// When make returned null, the first call returns null even if nullable is
					// false; only later calls throw the stored exception.
					if (nullable) return null;
					else throw re;
				}
				try {
					// make runs while the lock is held, so it can read the map through get without
					// other lookups interfering.
					if ((instance = this.make(key)) != null) map.put(key, instance);
					else invalid.put(key, new RuntimeException("instance is null")); //$NON-NLS-1$
				} catch (Throwable thw) {
					invalid.put(key, re = new RuntimeException("instance create error",thw)); //$NON-NLS-1$
					if (!nullable) throw re;
				}
				return instance;
			}
		}
	}
	public final void clearInstance() {
		ObjectFinalizer.finalizeMap(map);
		ObjectFinalizer.finalizeMap(invalid);
	}
	protected V makeDefaultInstance() {return null;}
}
