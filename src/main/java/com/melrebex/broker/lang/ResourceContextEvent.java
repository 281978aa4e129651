/*
 * A broadcast event reporting that a new locale entry was created. fireLocaleCreate builds it only
 * when the broker accepts this event class, and it stores the locale name and the LocaleEntry as
 * attributes under the two KEY_ constants. getEventName turns the numeric type into its TYPE_
 * constant name through CONSTANT_MAP.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.util.ClassConstantsMap;

public final class ResourceContextEvent extends BroadcastEvent {
	
	private static final long serialVersionUID = 2596740084275134338L;

	public static final int TYPE_LOCALE_CREATE = 1;

	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ResourceContextEvent.class, "TYPE_");
	public static final String KEY_LOCALE_CREATE_NAME = "KEY_LOCALE_CREATE_NAME";
	public static final String KEY_LOCALE_CREATE_CONTAINER = "KEY_LOCALE_CREATE_CONTAINER";
	
	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	public String getEventName() {
		return getEventName(getType());
	}

	public static final void fireLocaleCreate(String name, ResourceContext.LocaleEntry container){
		if (BroadcastEventBroker.getInstance().isAcceptable(ResourceContextEvent.class) )
		{
			ResourceContextEvent ev = new ResourceContextEvent(TYPE_LOCALE_CREATE);
			ev.setAttribute(KEY_LOCALE_CREATE_NAME, name);
			// The attribute holds the entry object itself, so listeners see it as it is filled
			// later.
			ev.setAttribute(KEY_LOCALE_CREATE_CONTAINER, container);			
			BroadcastEventBroker.getInstance().broadcast(ev);
		}
	}
	
	/**
	 * Public no-argument constructor. Events built here get no type code set by this class.
	 */
	public ResourceContextEvent(){}
	private ResourceContextEvent(int code){
		super(code);
	}

	protected Class<? extends BroadcastEvent> getEventClassType(){
		return ResourceContextEvent.class;
	}

}
