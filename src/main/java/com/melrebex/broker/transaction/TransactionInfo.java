/*
 * Tracks one root or sub transaction: a unique key, an owner, an attribute map, and
 * ITransactionControl objects registered by name. completeTransaction ends the transaction by
 * committing or rolling back each control in index order. It logs every outcome, so one failure
 * does not stop the rest. It then clears the controls, finalizes the attributes and closes this
 * object. Control registration, lookup, removal and completion all synchronize on trControls, so
 * they do not interleave.
 */
package com.melrebex.broker.transaction;

import com.melrebex.broker.lang.AtomicReferenceAdapter;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.UniqueKey;

public final class TransactionInfo extends CloseAdapter {

	private final static boolean INNER_DEBUG;
	static {
		// Setting the system property "verbos" to true, in any letter case, turns on debug logging
		// of attribute access.
		INNER_DEBUG = System.getProperty("verbos", "false").equalsIgnoreCase("true");
	}
	
	TransactionInfo(boolean root, Object owner) {
		super(true);
		
		this.root = root;
		this.owner = owner;
		
		this.attr = new ArrayMap<String, Object>();
		this.trControls = new ArrayMap<String, ITransactionControl>();
		this.transactionKey = UniqueKey.getInstance().generateKey();
	}
	
	public final Object setAttribute(String key, Object value) {
		Object obj = this.attr.put(key, value);
		if (INNER_DEBUG) {
			CommonLogGW.debug(ResourceContext.getBundledMessage("tr.attr.regist", String.valueOf(this.transactionKey), String.valueOf(this.attr.hashCode()), String.valueOf(key), String.valueOf(value), (value == null) ? "null" : String.valueOf(value.hashCode()), String.valueOf(obj)));
		}
		return obj;
	}
	
	public final Object getAttribute(String key) {
		Object obj = this.attr.get(key);	
		if (INNER_DEBUG) {
			if (obj == null) {
				CommonLogGW.debug(ResourceContext.getBundledMessage("tr.attr.missing", String.valueOf(this.transactionKey), String.valueOf(this.attr.hashCode()), String.valueOf(key)));
			}
		}
		return obj;
	}

	public final Object removeAttribute(String key) {
		Object obj = this.attr.remove(key);
		if (INNER_DEBUG) {
			CommonLogGW.debug(ResourceContext.getBundledMessage("tr.attr.regist", String.valueOf(this.transactionKey), String.valueOf(this.attr.hashCode()), String.valueOf(key), (obj == null) ? "null" : String.valueOf(obj.hashCode())));
		}
		return obj;
	}
	
	public void startTransaction() {
		if (TransactionEvent.isAvailable() == true) {
			TransactionEvent.startTransaction(this);
		}
	}
	
	public final void registTransactionControl(ITransactionControl trControl) {
		String name = trControl.getTransactionName();
		
		synchronized (this.trControls) {
			// A duplicate name is reported through ExceptionGW.filterMessage and the control
			// already registered stays in place; the new one is not stored.
			if (this.trControls.containsKey(name) == true) {
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("duplicate.regist.transaction.control", name, String.valueOf(trControl)));
				return;
			}
			
			CommonLogGW.info(ResourceContext.getBundledMessage((this.root == true) ? "regist.master.control" : "regist.sub.control", name, String.valueOf(trControl), this.toString()));
			
			this.trControls.put(name, trControl);
		}
	}
	
	public final ITransactionControl getTransctionControl(String name) {
		synchronized (this.trControls) {
			return this.trControls.get(name);
		}
	}
	
	public ITransactionControl removeTransctionControl(String name) {
		synchronized (this.trControls) {
			return this.trControls.remove(name);
		}
	}

	public final void completeTransaction(boolean commit) {
		TransactionEvent.isAvailable();
		
		try {
			synchronized (this.trControls) {
				try {
					ArrayMap<String, ITransactionControl> cm = this.trControls;
					ITransactionControl control;
					// The size is taken once; the held lock keeps the synchronized register and
					// remove methods from changing the map during the loop.
					for (int i = 0, length = cm.size() ; i < length ; i++) {
						control = cm.getValueByIndex(i);
						
						try {
							if (commit == true) {
								control.commit();
							}
							else {
								control.rollback();
							}
							
							CommonLogGW.info(ResourceContext.getBundledMessage("complete.tr.object", String.valueOf(control.getTransactionObject()), (commit == true) ? "commit" : "rollback", this.toString()));
						}
						catch (Throwable thw) {
							CommonLogGW.error(ResourceContext.getBundledMessage("complete.tr.object.error", String.valueOf(control.getTransactionObject()), (commit == true) ? "commit" : "rollback", this.toString()), thw);
						}
					}
					
					// Clearing comes only after the loop, so a failure outside the per-control
					// catch skips it and leaves the controls registered.
					this.trControls.clear();
				}
				catch (Throwable thw) {
					CommonLogGW.error(ResourceContext.getBundledMessage("complete.tr.object.process.error", this.toString()), thw);
				}
			}
			
			synchronized (this.attr) {
				try {
					// Attributes are finalized only after every control has finished.
					ObjectFinalizer.finalizeMap(this.attr);
				}
				catch (Throwable thw) {
					CommonLogGW.error(ResourceContext.getBundledMessage("finalize.attribute.error", this.toString()), thw);
				}
			}
		}
		finally { ObjectFinalizer.close(this); }
		
		CommonLogGW.info(ResourceContext.getBundledMessage((this.root == true) ? "complete.master.transaction" : "complete.sub.transaction", this.toString()));
	}

	@Override
	protected void innerClose() {}

	public final long getTransactionKey() { return this.transactionKey; }//각 transaction에 대한 key 값은 동일하지 않다.
	
	@Override
	public final String toString() { return this.adapter.getValue(); }
	
	public final Object getOwner() {
		// Unlike the event helpers, which read the field directly, this accessor rejects a null
		// owner.
		if (this.owner == null) {
			throw new RuntimeException(ResourceContext.getBundledMessage("must.initialize.transaction.owner", this.getClass().getName()));
		}
		return this.owner;
	}
	
	protected final ArrayMap<String, Object> attr;
	protected final ArrayMap<String, ITransactionControl> trControls;
	
	/**
	 * Chooses between root and sub event types and log messages.
	 */
	final transient boolean root;
	protected final Object owner;
	protected final long transactionKey;
	
	final AtomicReferenceAdapter<String> adapter = new AtomicReferenceAdapter<String>() {
		@Override
		protected String make() {
			StringBuffer buffer = null;
			try {
				// The buffer comes from ResourceContext and goes back in finally; the string is
				// taken before the buffer is recycled.
				buffer = ResourceContext.getAppendable();
				buffer.append("tr:"); buffer.append(String.valueOf(TransactionInfo.this.transactionKey));
				buffer.append(", owner:"); buffer.append(String.valueOf(TransactionInfo.this.owner));
				
				return buffer.toString();
			}
			finally { ResourceContext.recycleAppendable(buffer); }
		}
	};
}
