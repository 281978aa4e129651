/*
 * Unchecked exception the resource counters throw when their limit stays reached past the wait
 * time.
 */
package com.melrebex.broker.kernel;

public final class SystemResourceExhaustedException extends RuntimeException {

	private static final long serialVersionUID = -7500692168062007159L;

	public SystemResourceExhaustedException(String message){
		super(message);
	}
}
