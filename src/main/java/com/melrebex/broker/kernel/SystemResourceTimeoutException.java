/*
 * Unchecked exception holding just a message text, with no cause attached.
 */
package com.melrebex.broker.kernel;

public final class SystemResourceTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 6008122691896350012L;

	public SystemResourceTimeoutException(String message){
		super(message);
	}
}
