/*
 * A resource whose commit or rollback TransactionInfo drives, registered there under
 * getTransactionName.
 */
package com.melrebex.broker.transaction;

public interface ITransactionControl<T> {

	public T getTransactionObject();
	
	public void commit() throws Throwable;

	public void rollback() throws Throwable;
	
	public String getTransactionName();
}
