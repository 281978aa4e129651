/*
 * Unchecked exception with the usual RuntimeException constructors plus a size-mismatch message
 * form.
 */
package com.melrebex.broker.util.cache;

public class InvalidCacheElementException extends RuntimeException {

	private static final long serialVersionUID = 954820828440795067L;

	public InvalidCacheElementException() {
		super();
	}

	public InvalidCacheElementException(String arg0) {
		super(arg0);
	}

	public InvalidCacheElementException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
	
	public InvalidCacheElementException(Throwable arg0) {
		super(arg0);
	}
	
	/**
	 * For msg "bad", expect 8 and readSize 4, builds "bad expect [8]bytes but available is
	 * [4]bytes".
	 */
	public InvalidCacheElementException(String msg, int expect, int readSize) {
		super( msg + " expect ["+ expect +"]bytes but available is [" + readSize + "]bytes");
	}
}
