/*
 * Unchecked exception carrying the reflected member, the instance it acted on, a further object
 * and the cause; only the member has a public getter.
 */
package com.melrebex.broker.lang;

import java.lang.reflect.AccessibleObject;

/**
 * Thrown when an operation on a reflected method or field fails.
 * 
 * 
 */
public final class ReflectTargetOperateException extends RuntimeException {

	private static final long serialVersionUID = -2105529793149463065L;
	final AccessibleObject accessible;
	final Object instance;
	final Object object;

	@SuppressWarnings("unchecked")
	public ReflectTargetOperateException(String message,
			AccessibleObject accessible, Object instance, Object object,
			Throwable cause) {
		super(message, cause);
		this.accessible = accessible;
		this.instance = instance;
		this.object = object;
	}

	public final AccessibleObject getAccessibleObject() {
		return this.accessible;
	}

}
