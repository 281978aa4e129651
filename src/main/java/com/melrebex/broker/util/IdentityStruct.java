/*
 * Keeps Identity objects in an ArrayMap keyed by getId(), so each id holds at most one object.
 * Registering an id that is already present replaces the old object, logs a debug message, and
 * returns the replaced one.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Identity;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.List;

/**
 * 고유 매핑을 구성하기 위한 도구.<br>
 * 
 */
public final class IdentityStruct<T extends Identity> {

	final ArrayMap<String, T> map = new ArrayMap<String, T>();

	public final synchronized T regist(T targetObject) {
		T dummy = map.put(targetObject.getId(), targetObject);
		if (dummy != null) {
			// 중복정보를 설정하였음
			CommonLogGW.debug(ResourceContext.getBundledMessage("duplicate.entry.switched", targetObject.getId(), targetObject.getDesc()));
		}
		return dummy;
	}

	public final synchronized T search(String targetId) {
		return map.get(targetId);
	}

	/**
	 * Returns true only if something was removed for this object's id and it equals the object. A
	 * different object stored under the same id is still removed.
	 */
	public final synchronized boolean remove(T targetObject) {
		// id 로 제거한 후 제거된 객체가 대상과 같은지 여부를 반환
		T dummy = remove(targetObject.getId());
		if (dummy == null) {
			return false;
		} else {
			return targetObject.equals(dummy);
		}
	}

	public final synchronized T remove(String targetId) {
		return map.remove(targetId);
	}

	public final List<T> getList() {
		return map.getValueList();
	}
	
}
