/*
 * Defines the broadcast event that reports lifecycle steps and misuse of instance ids, carrying a
 * type code and the id as an attribute. Each static fire method builds one event and hands it to
 * the BroadcastEventBroker singleton, and isAvailable asks that broker whether this event class is
 * accepted. CloseAdapter reads isAvailable once when it initializes and fires these events only if
 * it was true. Listener is the base for subscribers, and CONSTANT_MAP turns a type code back into
 * its constant name.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

/**
 * cloase 처리가 non-normal 하게 처리 되는 경우 발생하는 이벤트 처리
 */

public final class AbnormalCloseEvent extends BroadcastEvent {

	private static final long serialVersionUID = -9084003723390460371L;

	/**
	 * 최초 open event
	 */
	public final static int TYPE_INSTANCE_CREATED = 0;
	/**
	 * Codes 0 to 3 are normal lifecycle steps; AbnormalCloseEventListener records or drops its
	 * cache entry on them.
	 */
	public final static int TYPE_INSTANCE_ACTIVATED = 1;
	public final static int TYPE_INSTANCE_CLOSED = 2;
	public final static int TYPE_INSTANCE_FINALIZED = 3;

	/**
	 * Codes 4 to 7 report misuse; the listener logs each one with the trace it last recorded for
	 * that id.
	 */
	public final static int TYPE_UNCLOSE_INSTANCE_FOUND = 4;
	public final static int TYPE_CLOSE_FOR_FINALIZE_INSTANCE = 5;
	public final static int TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE = 6;
	public final static int TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE = 7;

	/**
	 * Built over this class with the prefix TYPE_; getEventName looks type codes up here, so a new
	 * type constant should keep that prefix.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(AbnormalCloseEvent.class, "TYPE_");

	/**
	 * 대상 instance 의 id
	 */
	public static final String KEY_INSTANCE_ID = "INSTANCE_ID";

	public static final boolean isAvailable(){
		return BroadcastEventBroker.getInstance().isAcceptable(AbnormalCloseEvent.class);
	}

	/**
	 * None of the fire methods checks isAvailable; callers such as CloseAdapter test it first.
	 */
	public final static void fireInstanceCreated(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_CREATED, targetId));
	}

	public final static void fireInstanceActivated(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_ACTIVATED, targetId));
	}

	public final static void fireInstanceClosed(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_CLOSED, targetId));
	}

	public final static void fireInstanceFinalized(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_FINALIZED, targetId));
	}

	public final static void fireUnclosedInstanceFound(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_UNCLOSE_INSTANCE_FOUND, targetId));
	}

	public final static void fireTryCloseForFinalizeInstance(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_CLOSE_FOR_FINALIZE_INSTANCE, targetId));
	}

	public final static void fireTryOpenForAlreadyOpenInstance(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE, targetId));
	}

	public final static void fireTryOpenForFinalizedInstance(String targetId){
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE, targetId));
	}

	public final static String getEventName(int caseValue){
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	public String getEventName(){
		return getEventName(getType());
	}

	/**
	 * extern loading support
	 */
	public AbnormalCloseEvent() {
	}

	/***
	 *
	 * @param type
	 * @param targetId
	 */
	private AbnormalCloseEvent(int type, String targetId) {
		super(type);
		// The listener reads the id back from KEY_INSTANCE_ID with getStringAttribute.
		setAttribute(KEY_INSTANCE_ID, targetId);
	}

	protected final Class<? extends BroadcastEvent> getEventClassType() {
		return AbnormalCloseEvent.class;
	}

	public static abstract class Listener extends BroadcastEventListenerAdapter<AbnormalCloseEvent>{
		protected Listener(){
			this(false);
		}

		/**
		 * Passes this event class to the adapter so subclasses are bound to AbnormalCloseEvent.
		 */
		public Listener(boolean auto){
			super(AbnormalCloseEvent.class, auto);
		}
	}
}
