/*
 * A broadcast event reporting that a static attribute on some class was changed, added, removed or
 * reorganised, as given by the TYPE_ codes. fireStaticAttributeChangeEvent asks the broker whether
 * this event class is accepted, and it only builds and broadcasts the event if so. The event
 * carries the target class, the attribute name, the attribute target and the new value, all fixed
 * when it is constructed.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.util.ClassConstantsMap;

public final class StaticAttributeChangeEvent extends BroadcastEvent {

    private static final long serialVersionUID = -6826061051528565776L;
	/**
	 * A one-element array holding this class; getEventClassType returns its only element.
	 */
	public static final Class<? extends BroadcastEvent>[] CLASSES = (Class<? extends BroadcastEvent>[])new Class<?>[]{StaticAttributeChangeEvent.class};	
	public static final int TYPE_ATTR_CHANGE = 1;
	public static final int TYPE_ATTR_ADD = 2;
	public static final int TYPE_ATTR_REMOVE = 3;
	public static final int TYPE_ATTR_REORG = 4;
	
	public static final void fireStaticAttributeChangeEvent(int type, Class<?> target, String attrName, Object attrTarget, Object attrValue){
		BroadcastEventBroker broker = BroadcastEventBroker.getInstance();
		// The acceptance check comes first, so no event object is built when the broker would not
		// accept it.
		if (broker.isAcceptable(StaticAttributeChangeEvent.class) ) broker.broadcast( new StaticAttributeChangeEvent(type, target, attrName, attrTarget, attrValue) );
	}

	/**
	 * Maps each TYPE_ constant value back to its field name for getEventName.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(StaticAttributeChangeEvent.class, "TYPE_");
	
	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	public String getEventName() {
		return getEventName(getType());
	}

	final Class<?> clazz;
	final String attrName;
	final Object attrTarget;
	final Object attrValue;
	/**
	 * The event parameter becomes attrName, and the command value is passed to the superclass as
	 * the event type.
	 */
	private StaticAttributeChangeEvent(int command, Class<?> target, String event, Object attrTarget, Object attrValue){
		super(command);
		this.clazz = target;
		this.attrName = event;
		this.attrTarget = attrTarget;
		this.attrValue = attrValue;
	}
	
	public Class<?> getClazz() {
		return clazz;
	}
	public String getAttrName() {
		return attrName;
	}
	public Object getAttrTarget() {
		return attrTarget;
	}
	public Object getAttrValue() {
		return attrValue;
	}
	protected Class<? extends BroadcastEvent> getEventClassType(){
		return CLASSES[0];
	}
}
