/*
 * Base unchecked exception tied to an owner. The owner object is transient and not serialized,
 * while its description, built once in the constructor, is kept.
 */
package com.melrebex.broker.transaction;

import com.melrebex.broker.util.Descripter;

public abstract class TransactionException extends RuntimeException {

	private static final long serialVersionUID = -8729364283210750392L;

	protected TransactionException(Object owner, String message) {
		super(message);
		this.owner = owner;
		this.ownerDesc = Descripter.makeDescription(owner);
	}
	
	public final Object getOwner() {
		return this.owner;
	}
	
	public final String getOwnerDesc() {
		return this.ownerDesc;
	}
	
	final transient Object owner;
	final String ownerDesc;
}
