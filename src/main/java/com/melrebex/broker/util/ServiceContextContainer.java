package com.melrebex.broker.util;

import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;

public abstract class ServiceContextContainer<T> extends
		HashedObjectContainer<String, T> {
	private Class<T> type = null;

	protected ServiceContextContainer() {
		super();
	}

	/**
	 * Returns the instance mapped to the name of the given class.
	 * 
	 * @param clazz
	 *            Class type to target searching
	 * @return Type to mapped instance (1)
	 */
	public final T getInstance(Class clazz) {
		// Instances are keyed by the fully qualified class name.
		return super.getInstance(clazz.getName());
	}

	/**
	 * This class is actually shall be able to return the target object With the
	 * specified parameters. The instance is loaded by XMLSerializerDelegator.
	 * 
	 * @param key
	 *            search parameter
	 * @return target object
	 * @throws Throwable
	 */
	@Override
	protected final T make(String key) throws Throwable {
		// The container key is mapped through convertTargetName, so the loaded name may differ
		// from the key.
		String name = convertTargetName(key);

		// The type is resolved on the first make and reused afterwards.
		if (type == null)
			type = getTypeClass();

		return XMLSerializerDelegator.loadInstanceByName(name, type);
	}

	protected abstract String convertTargetName(String key);

	protected abstract Class<T> getTypeClass();
}
