package com.melrebex.broker.io.serialize;

/**
 * Serialize , Deserialize 시 발생하는 Runtime Exception.
 * 
 */

public final class SerializeException extends RuntimeException {

	private static final long serialVersionUID = -4761719386281728969L;

	/**
	 * Unchecked, so it passes through methods that declare only IOException.
	 */
	public SerializeException(String message) {
		super(message);
	}
}
