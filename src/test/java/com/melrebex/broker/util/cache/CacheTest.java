/*
 * Tests a Cache limited to two entries whose CacheController writes to and reads from a plain map.
 * Least recently used entries leave the cache, and misses are looked up through the controller.
 * The no-argument factory is checked for plain register and get.
 */
package com.melrebex.broker.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CacheTest {

	@Test
	public void leastRecentlyUsedLeavesAndControllerLoadsItBack() {
		final Map<String, String> store = new HashMap<String, String>();
		Cache<String> cache = Cache.getCache(new CacheController<String>() {
			public void storeCacheElement(String key, String value) {
				store.put(key, value);
			}

			public String findCacheElement(String key) {
				return store.get(key);
			}
		}, 2);
		cache.registCache("a", "A");
		cache.registCache("b", "B");
		assertEquals("A", cache.getCache("a"));
		cache.registCache("c", "C");
		// Reading a after b made a the most recent, so adding c pushes out b and then c itself
		// goes when d arrives.
		assertEquals("A", cache.getCache("a"));
		cache.registCache("d", "D");
		assertEquals("A", cache.getCache("a"));
		// After e, the two entries kept are a, read after every insert, and e.
		cache.registCache("e", "E");

		// With the store empty, a and e can only come from the cache, while b and c have nothing
		// to load from.
		store.clear();
		assertEquals("A", cache.getCache("a"));
		assertEquals("E", cache.getCache("e"));
		assertNull(cache.getCache("b"));
		assertNull(cache.getCache("c"));
		store.put("b", "B2");
		// A miss asks the controller, so b returns as the store's new value B2.
		assertEquals("B2", cache.getCache("b"));
	}

	@Test
	public void cacheOfTheNoArgumentFactoryKeepsWhatIsRegistered() {
		Cache<String> cache = Cache.getCache();
		cache.registCache("a", "A");
		assertEquals("A", cache.getCache("a"));
	}
}
