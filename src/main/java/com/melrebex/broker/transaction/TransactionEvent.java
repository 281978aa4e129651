/*
 * Broadcasts transaction lifecycle steps through the shared BroadcastEventBroker. Each static
 * helper picks a TYPE_ constant from the TransactionInfo's root flag and, where one is given, the
 * commit outcome. It then builds an event carrying the owner, the TransactionInfo and, for
 * transaction-object events, the object itself. TransactionInfo.startTransaction checks
 * isAvailable before firing, and Listener subclasses subscribe to this event class.
 */
package com.melrebex.broker.transaction;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

public final class TransactionEvent extends BroadcastEvent {

	private static final long serialVersionUID = -8591011824641597399L;

	public final static boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(TransactionEvent.class);
	}

	public static final int TYPE_CREATED_ROOT_TRANSACTION = 0x0;
	public static final int TYPE_CREATED_SUB_TRANSACTION = 0x1;
	public static final int TYPE_STARTED_ROOT_TRANSACTION = 0x2;
	public static final int TYPE_STARTED_SUB_TRANSACTION = 0x3;
	public static final int TYPE_COMMIT_ROOT_TRANSACTION = 0x4;
	public static final int TYPE_COMMIT_SUB_TRANSACTION = 0x5;
	public static final int TYPE_ROLLBACK_ROOT_TRANSACTION = 0x6;
	public static final int TYPE_ROLLBACK_SUB_TRANSACTION = 0x7;
	public static final int TYPE_COMMIT_TRANSACTION_OBJECT = 0x8;
	public static final int TYPE_ROLLBACK_TRANSACTION_OBJECT = 0x9;
	
	public static final int TYPE_FOUND_ORPHAN_TRANSACTION = 0xA;
	
	/**
	 * Integer.MAX_VALUE keeps the crash type apart from the lifecycle types 0x0 to 0xA.
	 */
	public final static int TYPE_TRANSACTION_CRASHED = Integer.MAX_VALUE;
	
	/**
	 * A crash event carries the owner and the message but no TransactionInfo.
	 */
	public final static void transactionCrash(Object owner, String message) {
		TransactionEvent event = new TransactionEvent(TYPE_TRANSACTION_CRASHED, owner);
		event.setAttribute(KEY_MESSAGE, message);
		
		BroadcastEventBroker.getInstance().broadcast(event);
	}
	
	public final static void createTransaction(TransactionInfo ti) {
		fireTransactionInfo(ti.root ? TYPE_CREATED_ROOT_TRANSACTION : TYPE_CREATED_SUB_TRANSACTION, ti);
	}
	
	public final static void startTransaction(TransactionInfo ti) {
		fireTransactionInfo(ti.root ? TYPE_STARTED_ROOT_TRANSACTION : TYPE_STARTED_SUB_TRANSACTION, ti);
	}
	
	public final static void completeTransaction(TransactionInfo ti, boolean commit) {
		// For example, a sub transaction completed with commit false gives
		// TYPE_ROLLBACK_SUB_TRANSACTION (0x7), and a committed root one gives
		// TYPE_COMMIT_ROOT_TRANSACTION (0x4).
		fireTransactionInfo(ti.root ? (commit ? TYPE_COMMIT_ROOT_TRANSACTION : TYPE_ROLLBACK_ROOT_TRANSACTION)
				: (commit ? TYPE_COMMIT_SUB_TRANSACTION : TYPE_ROLLBACK_SUB_TRANSACTION), ti);
	}
	
	/**
	 * Orphan events use one type for root and sub transactions alike.
	 */
	public final static void foundOrphanTransaction(TransactionInfo ti) {
		fireTransactionInfo(TYPE_FOUND_ORPHAN_TRANSACTION, ti);
	}
	
	public final static void completeTransactionObject(TransactionInfo ti, Object transactionObject, boolean commit) {
		fireTransactionObject(commit ? TYPE_COMMIT_TRANSACTION_OBJECT : TYPE_ROLLBACK_TRANSACTION_OBJECT, ti, transactionObject);
	}
	
	private final static void fireTransactionInfo(int type, TransactionInfo ti) {
		// The owner is read from the field rather than through getOwner, so a null owner is passed
		// on instead of throwing.
		TransactionEvent event = new TransactionEvent(type, ti.owner);
		event.setAttribute(KEY_TRANSACTION_INSTANCE, ti);
		
		BroadcastEventBroker.getInstance().broadcast(event);
	}
	
	private final static void fireTransactionObject(int type, TransactionInfo ti, Object transactionObject) {
		TransactionEvent event = new TransactionEvent(type, ti.owner);
		event.setAttribute(KEY_TRANSACTION_INSTANCE, ti);
		event.setAttribute(KEY_TRANSACTION_OBJECT, transactionObject);
		
		BroadcastEventBroker.getInstance().broadcast(event);
	}
	
	private TransactionEvent(int type, Object owner) {
		super(type);
		
		// Every event built here carries KEY_OWNER, whichever helper created it.
		this.setAttribute(KEY_OWNER, owner);
	}
	
	public final static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(TransactionEvent.class, "TYPE_");
	
	/**
	 * Resolves a type value to its constant's name through CONSTANT_MAP, which is built from this
	 * class's TYPE_ fields; 0x5 resolves through TYPE_COMMIT_SUB_TRANSACTION.
	 */
	public final static String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(this.getType());
	}
	
	public final static String KEY_OWNER = "KEY_OWNER";
	public final static String KEY_TRANSACTION_INSTANCE = "KEY_TRANSACTION_INSTANCE";
	public final static String KEY_TRANSACTION_OBJECT = "KEY_TRANSACTION_OBJECT";
	public final static String KEY_TRANSACTION_KEY = "KEY_TRANSACTION_KEY";
	public final static String KEY_MESSAGE = "KEY_MESSAGE";
	
	public abstract static class Listener extends BroadcastEventListenerAdapter<TransactionEvent> {
		
		/**
		 * The no-argument constructor passes before as false to the adapter.
		 */
		protected Listener() { this(false); }
		
		public Listener(boolean before) {
			super(TransactionEvent.class, before);
		}

	}
}
