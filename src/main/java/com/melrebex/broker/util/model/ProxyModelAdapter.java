/*
 * Gives concrete models empty lifecycle hooks and a null default attribute, so a subclass
 * overrides only the callbacks it needs. The attribute, map, list and listener methods are final
 * placeholders returning null, 0 or nothing, which stops subclasses from replacing the filtered
 * behaviour.
 */
package com.melrebex.broker.util.model;

import java.util.List;
import java.util.Map;

public abstract class ProxyModelAdapter implements ProxyModel{

	public void create() {}

	public void activate() {}

	public void deactivate() {}

	public void destroy() {
	}

	public void inspect() {}

	public void syncRelation() {}
	
	public Object getDefaultAttribute(String key) {
		return null;
	}

	public void valueChanged(String key, int event, Object targetValue, Object targetOption, Object addValue, Object addOption) {}

	// the methods below are intercepted by ProxyModel.HandlerImpl, so these bodies are never reached through the proxy
	public final void setAttribute(String key, Object value) {}
	
	/**
	 * Only the two-argument getAttribute gets a placeholder; the one-argument getAttribute and
	 * getStringAttribute stay abstract, so a concrete subclass must still declare them.
	 */
	public final Object getAttribute(String key, Object defaultValue) {
		return null;
	}

	public final Map<Object, Object> getMapAttribute(String attrKey, boolean allocate) {
		return null;
	}

	public final Object putMapAttributeEntry(String mapAttrKey, Object mapKey, Object mapValue) {
		return null;
	}

	public final Object removeMapAttributeEntry(String mapAttrKey, Object mapKey) {
		return null;
	}

	public final List<Object> getListAttribute(String attrKey, boolean allocate) {
		return null;
	}

	public final int addListAttribute(String listAttrKey, Object obj, int idx) {
		return 0;
	}

	public final Object setListAttribute(String listAttrKey, Object obj, int idx) {
		return null;
	}

	public final Object removeListAttribute(String listAttrKey, int idx) {
		return null;
	}

	public final int changeListAttributeIndex(String listAttrKey, Object listIndex, int change) {
		return 0;
	}

	public final void addEventListener(ProxyModelEventListener listner) {}

	public final void removeEventListener(ProxyModelEventListener listner) {}
}
