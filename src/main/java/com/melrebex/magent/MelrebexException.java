/*
 * Base unchecked exception for this package, so throwing it needs no throws clause.
 */
package com.melrebex.magent;

public class MelrebexException extends RuntimeException {
	
	private static final long serialVersionUID = -3271712240945249189L;

	public MelrebexException(String msg){
		super(msg);
	}

	public MelrebexException(String msg, Throwable cause){
		super(msg, cause);
	}

}
