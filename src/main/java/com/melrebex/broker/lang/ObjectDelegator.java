package com.melrebex.broker.lang;

/**
 * This object is wrapper of the delegator object
 * 
 * 
 */
public final class ObjectDelegator implements PermanentInstance {

	/**
	 * As a PermanentInstance, ObjectFinalizer skips this wrapper and never reaches the wrapped
	 * object.
	 */
	final Object obj;

	public ObjectDelegator(Object obj) {
		this.obj = obj;
	}

	public final Object getObj() {
		return obj;
	}
}
