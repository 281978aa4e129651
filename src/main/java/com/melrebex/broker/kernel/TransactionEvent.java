/*
 * Broadcast event for a transaction held too long, carrying the owner id and holding time under
 * two attribute keys. fireFoundLongTermTransaction builds the event with its single type constant
 * and hands it to the shared BroadcastEventBroker. isAvailable asks that broker whether it accepts
 * this event class, which callers can check before firing. Listener ties the listener adapter to
 * this event class.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

public final class TransactionEvent extends BroadcastEvent{

	private static final long serialVersionUID = -6240955863366176979L;

	public static final int TYPE_TOO_LONG_TERM_TRANSACTION_FOUND = 0x0001;

	/**
	 * Built from the constants whose names start with TYPE_; getEventName looks type values up in
	 * it.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(TransactionEvent.class, "TYPE_");

	public static final String KEY_OWNER_ID = "KEY_OWNER_ID";

	public static final String KEY_TRANSACTION_KEEPING_TIME = "KEY_TRANSACTION_KEEPING_TIME";

	private TransactionEvent(int type){
		super(type);
	}

	public final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName(){
		return getEventName(getType());
	}

	public static final boolean isAvailable(){
		return BroadcastEventBroker.getInstance().isAcceptable(TransactionEvent.class);
	}

	public static final void fireFoundLongTermTransaction(String id, long time){
		TransactionEvent event = new TransactionEvent(TYPE_TOO_LONG_TERM_TRANSACTION_FOUND);
		event.setAttribute(KEY_OWNER_ID, id);
		event.setAttribute(KEY_TRANSACTION_KEEPING_TIME, time);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static abstract class Listener extends BroadcastEventListenerAdapter<TransactionEvent>{

		protected Listener(){
			this(false);
		}

		public Listener(boolean auto){
			super(TransactionEvent.class, auto);
		}
	}
}
