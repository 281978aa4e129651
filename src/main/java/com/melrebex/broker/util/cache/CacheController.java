/*
 * Backing store for Cache: findCacheElement fills misses, and storeCacheElement receives each
 * registered value.
 */
package com.melrebex.broker.util.cache;

public interface CacheController<T> {

	public void storeCacheElement(String key, T file) throws Exception;
	
	public T findCacheElement(String key)throws Exception;
}
