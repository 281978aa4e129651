package com.melrebex.broker.lang;

/**
 * If you are restricted from using a method or field.
 * 
 */
public final class ReflectTargetConstraintException extends RuntimeException {

	private static final long serialVersionUID = 1320310820356419289L;

	/**
	 * Carries only a message, with no target or cause stored.
	 */
	public ReflectTargetConstraintException(String message) {
		super(message);
	}
}
