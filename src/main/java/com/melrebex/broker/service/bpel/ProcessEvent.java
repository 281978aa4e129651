/*
 * Defines a broadcast event that carries a process id, a message array and an arbitrary object as
 * attributes under private keys. The static fire method checks the type and broadcasts a new event
 * through the broker singleton. isEnable asks that broker whether events of this class are
 * currently acceptable. The nested Listener binds the listener adapter to this event class.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.lang.ExceptionGW;

public final class ProcessEvent extends BroadcastEvent implements BpelEventConstant {
	
	private static final long serialVersionUID = 8848805376937343810L;
	private static final Class clazz = ProcessEvent.class; 
	
	private static final String KEY_PID="KEY_PID";
	private static final String KEY_MESSAGE="KEY_MESSAGE";
	private static final String KEY_OBJECT="KEY_OBJECT";
	
	public static final boolean isEnable() {
		return BroadcastEventBroker.getInstance().isAcceptable(clazz);
	}
	
	public static final void fire(int type, String pid, String[] message, Object obj) {
		// process event types live above the low 24 bits
		if ((type & ~0xffffff)== 0) {
			// For example, type 0x000123 has no bits above the low 24, so it is reported and
			// dropped, while 0x01000000 is broadcast.
			ExceptionGW.filterMessage(-1, "this.is.not.a.process.event.type", new String[]{String.valueOf(type)});
			return;
		}
		BroadcastEventBroker.getInstance().broadcast(new ProcessEvent(type, pid, message, obj));												
	}

	protected Class<? extends BroadcastEvent> getEventClassType() {
		return clazz;
	}		
	
	public static final String getEventName(int TYPE) {
		// Type names are resolved through CONSTANT_MAP from the implemented BpelEventConstant.
		return CONSTANT_MAP.getConstantName(TYPE);
	}
	
	public String getEventName() {
		return getEventName(getType());
	}
	
	public ProcessEvent() {
		super();
	}
	
	private ProcessEvent(int type, String pid, String[] message, Object obj){
		super(type);	
		setAttribute(KEY_PID, pid);
		setAttribute(KEY_MESSAGE, message);
		setAttribute(KEY_OBJECT, obj);
	}
	
	public final String getPid() {
		return getStringAttribute(KEY_PID);
	}	
	
	public final String[] getMessage() {
		return getTypedAttribute(KEY_MESSAGE, String[].class);
	}
	
	public Object getObj() {
		return getAttribute(KEY_OBJECT);
	}
	
	
	public static abstract class Listener extends BroadcastEventListenerAdapter<ProcessEvent> {
		protected Listener() {
			this(false);
		}
		
		protected Listener(boolean metaEnable) {
			super(ProcessEvent.class, metaEnable);
		}
	}
}
