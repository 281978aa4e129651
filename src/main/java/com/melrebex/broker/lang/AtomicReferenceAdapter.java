package com.melrebex.broker.lang;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AtomicReferenceAdapter<T> {

	final AtomicReference<T> desc = new AtomicReference<T>();
	/**
	 * get the 1th instance
	 * @return
	 */
	public final synchronized T getValue(){
		//atomic cas sync
		while(desc.get() == null){
			// Both methods hold the object lock, so make() normally runs once per reset. If make()
			// returns null, the loop calls it again until it gets a value.
			desc.compareAndSet(null, make());
		}
		return desc.get();
	}

	/**
	 * reset when the instance must changed
	 */
	public final synchronized void reset(){
		while(desc.get() != null){
			desc.set(null);
		}
	}

	protected abstract T make();
}
