package com.melrebex.broker.lang;

/**
 * Thrown when a reflected method or field is missing.
 * 
 */
public final class ReflectTargetMissingException extends RuntimeException {

	private static final long serialVersionUID = -3133058034352563213L;
	final Class clazz;
	final String name;

	@SuppressWarnings("unchecked")
	public ReflectTargetMissingException(Class clazz, String name) {
		// Both arguments must be non-null, because concat and getName are called on them.
		super(name.concat("@").concat(clazz.getName()).concat(" is missing"));
		this.clazz = clazz;
		this.name = name;
	}

	public final Class getClazz() {
		return this.clazz;
	}

	public final String getName() {
		return this.name;
	}

}
