/*
 * Unchecked exception for failed XML digest encoding or decoding, tagged with one of four type
 * codes. Only the chain type collects extra causes through addExcepton, each paired with an index.
 * The other fields carry the failing body text and related values. filter always throws: it
 * rethrows an existing instance unchanged and wraps anything else.
 */
package com.melrebex.broker.common.digest.xml;

import java.util.ArrayList;

public final class XMLDigestFailException extends RuntimeException {
	
	private static final long serialVersionUID = 777120041383808119L;
	
	public static final int TYPE_DECODE_CHAIN_EXCEPTION = 1;
	public static final int TYPE_DECODE_TARGET_NOT_FOUND = 2;
	public static final int TYPE_DECODE_SINGLE_EXCEPTION = 3;
	public static final int TYPE_ENCODE_SINGLE_EXCEPTION = 4;
	
	ArrayList<Object[]> exceptions;
	Object[] values;
	
	final int type;
	
	public XMLDigestFailException(int type) {
		exceptions = null;
		values = null;
		
		this.type = type;
	}
	
	public XMLDigestFailException(int type, String message, Throwable thw) {
		super(message, thw);
		
		exceptions = null;
		values = null;
		
		this.type = type;
	}
	
	public XMLDigestFailException(int type, String message) {
		super(message);
		
		exceptions = null;
		values = null;
		
		this.type = type;
	}
	
	public XMLDigestFailException(int type, Throwable thw) {
		super(thw);
		
		exceptions = null;
		values = null;
		
		this.type = type;
	}
	
	public final int getType() {
		return type;
	}
	
	public final void addExcepton(String index, Throwable thw) {
		// Any exception added to a type other than TYPE_DECODE_CHAIN_EXCEPTION is dropped without
		// notice.
		if(type != TYPE_DECODE_CHAIN_EXCEPTION) {
			return;
		}
		
		if(exceptions == null) {
			exceptions = new ArrayList<Object[]>();
		}
		
		// Each entry is an {index, throwable} pair, and the list is created on the first add.
		exceptions.add(new Object[] {index, thw});
	}
	
	String targetBody = null;
	
	public final String getTargetBody() {
		return targetBody;
	}
	
	/**
	 * Returns this, so the body can be attached in the same expression that throws.
	 */
	public final XMLDigestFailException setTargetBody(String targetBody) {
		this.targetBody = targetBody;
		return this;
	}
	
	public final Object[] getValues() {
		return values;
	}
	
	public final void setValues(Object[] values) {
		this.values = values;
	}
	
	/**
	 * Rethrowing an existing instance unchanged keeps nested calls from wrapping the same failure
	 * more than once.
	 */
	public static final void filter(int type, String message, Throwable thw) throws XMLDigestFailException {
		if(thw instanceof XMLDigestFailException) {
			throw (XMLDigestFailException)thw;
		}else {
			throw new XMLDigestFailException(type, message, thw);
		}
	}
}
