/*
 * Defines the thread-attribute key for a class alias map, derived from XMLSerializerDelegator's
 * class name, and registers that key with ThreadAttribute when this class initializes.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.lang.ThreadAttribute;

public abstract class XMLDigestConstants {
	
	public static final String THREAD_KEY_ALIAS_MAP = XMLSerializerDelegator.class.getName().concat(".class.aliase");
	
	static {
		ThreadAttribute.regist(THREAD_KEY_ALIAS_MAP, "thread.attribute.index.xml.serializer.alias.map");
	}
}
