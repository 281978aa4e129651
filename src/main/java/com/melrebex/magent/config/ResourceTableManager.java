/*
 * Keeps one shared registry that maps resource ids to ResourceTableInfo. Each configured manager
 * copies its map into the shared instance when validated, under a lock. Lookups delegate to the
 * info, using the current time and force set to false unless given.
 */
package com.melrebex.magent.config;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

import java.util.HashMap;

public class ResourceTableManager {
	private static final ResourceTableManager instance = new ResourceTableManager();
	public static final ResourceTableManager getInstance() {
		return instance;
	}
	private static final void regist(ResourceTableManager manager) {
		synchronized(instance) {
			// putAll lets a later registration replace an earlier entry with the same id.
			instance.resource.putAll(manager.resource);
		}
	}
	public final String getResourceName(String key) {
		return getResourceName(key , System.currentTimeMillis() , false);
	}
	public final String getResourceName(String key , boolean force) {
		return getResourceName(key , System.currentTimeMillis() , force);
	}
	public final String getResourceName(String key , long time) {
		return getResourceName(key , time , false);
	}
	public final String getResourceName(String key , long time , boolean force) {
		// An unregistered key throws a RuntimeException that carries the key.
		ResourceTableInfo info = resource.get(key);
		if(info == null) {
			throw new RuntimeException("regegist.resource.id:" + key);
		}
		return info.getResourceName(time , force);
	}
	@ValidationMethod
	private final void validateResourceTableManager() {
		regist(this);
	}
	@MemberField(clazz = ResourceTableInfo.class , elementName = "resource" , nullable = false)
	private final HashMap<String , ResourceTableInfo> resource = new HashMap<String , ResourceTableInfo>();
}
