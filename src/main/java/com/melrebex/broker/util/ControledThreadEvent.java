/*
 * Broadcast event for one ControledThread lifecycle step. It carries an int type code, the thread
 * under KEY_THREAD and an optional argument under KEY_ARGUMENT, such as a caught Throwable. The
 * codes group by tens: 1x for start, 2x for stop, 30 for close, 99 for thread exit and 1xx for
 * each execute pass. CONSTANT_MAP maps each code to its field name without the prefix, so
 * getEventName(12) gives "FAIL_START_ALREADY_START".
 */
package com.melrebex.broker.util;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;

public final class ControledThreadEvent extends BroadcastEvent{
	private static final long serialVersionUID = -7142134108014841943L;
	public static final int EVENT_START = 10;
	public static final int EVENT_FAIL_START_CLOSING = 11;
	public static final int EVENT_FAIL_START_ALREADY_START = 12;
	public static final int EVENT_FAIL_START_ALREADY_ALIVE = 13;
	public static final int EVENT_START_COMPLETE = 19;
	public static final int EVENT_STOP = 20;
	public static final int EVENT_FAIL_STOP_ALREADY_STOP = 21;
	public static final int EVENT_FAIL_STOP_WAIT_FAIL = 22;
	public static final int EVENT_STOP_COMPLETE = 29;
	public static final int EVENT_CLOSE = 30;
	
	public static final int EVENT_THREAD_EXIT = 99;
	public static final int EVENT_EXECUTE = 100;
	public static final int EVENT_EXECUTE_PREPARE = 110;
	public static final int EVENT_EXECUTE_START = 120;
	public static final int EVENT_EXECUTE_SUCCESS = 190;
	public static final int EVENT_FINISH_ERROR = 198;
	public static final int EVENT_EXECUTE_ERROR = 199;
	/**
	 * Built by reflection over this class's EVENT_ fields. Those fields are compile-time
	 * constants, so their values are already set when this initializer reads them.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ControledThreadEvent.class, "EVENT_");
	public static final String KEY_THREAD = "KEY_THREAD";
	public static final String KEY_ARGUMENT = "KEY_ARGUMENT";
	/**
	 * Delegates to the broker's isAcceptable check for this event class.
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(ControledThreadEvent.class);
	}
	/**
	 * An unmapped code gives "unknown:" plus the number, for example "unknown:5".
	 */
	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(getType());
	}
	/**
	 * Creates the event through the private typed constructor, attaches the thread and argument
	 * (null for most types), and hands it to the shared broker.
	 */
	public final static void fire(final int type, final ControledThread thread, final Object arg) {
		final ControledThreadEvent event = new ControledThreadEvent(type);
		assignControledThread(event, thread);
		assignOtherParam(event, arg);
		BroadcastEventBroker.getInstance().broadcast(event);
	}
	private final static void assignControledThread(final ControledThreadEvent event, final ControledThread thread) {
		event.setAttribute(KEY_THREAD, thread);
	}
	private final static void assignOtherParam(final ControledThreadEvent event, final Object arg) {
		event.setAttribute(KEY_ARGUMENT, arg);
	}
	public ControledThreadEvent() {
		super();
	}
	private ControledThreadEvent(int type) {
		super(type);
	}
	
	/**
	 * Base for listeners that receive only ControledThreadEvent. The no-argument constructor
	 * passes false for isStatic, and ControledThread's shared listener is one such subclass.
	 */
	public abstract static class Listener extends BroadcastEventListenerAdapter<ControledThreadEvent> {
		protected Listener() {this(false);}
		protected Listener(boolean isStatic) {
			super(ControledThreadEvent.class, isStatic);
		}
		
	}
}
