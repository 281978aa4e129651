/*
 * Keeps a single process-wide list of DigestEventListener objects and relays each create event to
 * them in registration order. registListener and removeListener are synchronized; registering an
 * equal listener twice or removing one that is not present only logs a warning. eventCreate passes
 * the object to call, which walks the list and dispatches on the event type.
 */
package com.melrebex.broker.common.digest;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.ArrayList;

@Deprecated
public final class DigestEventBroker {
	
	private static final DigestEventBroker broker = new DigestEventBroker();
	
	public static final DigestEventBroker getBroker() {
		return broker;
	}
	
	private final ArrayList<DigestEventListener> listeners = new ArrayList<DigestEventListener>();
	
	private DigestEventBroker() {
		
	}
	
	public synchronized final void registListener(DigestEventListener listener) {
		// The duplicate check uses equals, so two distinct listener objects that compare equal
		// count as one registration.
		if(listeners.contains(listener)) {
			CommonLogGW.warn(ResourceContext.getBundledMessage("digest.listener.regist.duplicated", listener.toString()));
			return;
		}
		
		listeners.add(listener);
	}
	
	public synchronized final void removeListener(DigestEventListener listener) {
		if(listeners.remove(listener)) {
			return;
		}else {
			CommonLogGW.warn(ResourceContext.getBundledMessage("digest.listener.remove.fail", listener.toString()));
			return;
		}
	}
	
	private static final int TYPE_CREATE = 0;
	
	public final void eventCreate(Object obj) {
		call(obj, TYPE_CREATE);
	}
	
	private final void call(Object obj, int type) {
		ArrayList<DigestEventListener> list = this.listeners;
		int size = list.size();
		// The size is read once before the loop, and the switch has a case only for TYPE_CREATE.
		for(int index = 0; index < size; index++) {
			DigestEventListener listener = list.get(index);
			switch(type) {
			case TYPE_CREATE:
				listener.eventCreate(obj);
				break;
			}
		}
	}
}
