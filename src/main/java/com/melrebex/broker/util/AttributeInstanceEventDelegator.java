/*
 * Fans attribute change events out to a list of listeners with no duplicates, and guards
 * registration and removal with the instance lock.
 */
package com.melrebex.broker.util;

import java.util.ArrayList;
import java.util.List;

public final class AttributeInstanceEventDelegator implements AttributeInstanceEventListener {

	final List<AttributeInstanceEventListener> listeners;
	final AttributeInstance model;
	
	public AttributeInstanceEventDelegator(AttributeInstance model){
		this.model = model;
		this.listeners = new ArrayList<AttributeInstanceEventListener>();
	}
	
	public synchronized final void registEventListener(AttributeInstanceEventListener listener){
		// Duplicates are detected by contains, so a listener equal to one already registered is
		// not added twice.
		if(this.listeners.contains(listener))
			return;
		this.listeners.add(listener);
	}
	public synchronized final void removeEventListener(AttributeInstanceEventListener listener){
		this.listeners.remove(listener);
	}

	public void valueChanged(String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption) {
		List<AttributeInstanceEventListener> list;
		// Listeners are copied under the lock and called outside it. A listener may therefore add
		// or remove others during dispatch, and the change takes effect from the next event.
		synchronized(this){
			list = new ArrayList<AttributeInstanceEventListener>(this.listeners);
		}
		
		for(int i=0,length=list.size();i<length;++i){
			AttributeInstanceEventListener listener = list.get(i);
			listener.valueChanged(key, type, targetValue, targetOption, addValue, addOption);
		}
	}
}
