package com.melrebex.broker.util;

/**
 * Every event is a no-op, so subclasses override only what they need; INIParseInfo uses an empty
 * subclass when no listener is given.
 */
public abstract class INIParseEventListenerAdapter implements INIParseEventListener {

	/**
	 * NOOP
	 */
	public void eventAttr(String prop) {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventComment(String comment) {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventConstant(String prop) {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventEnd() {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventParseError(Throwable thw) {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventStart() {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void eventStartModule(String mname) {
		// NOOP
	}

	/**
	 * NOOP
	 */
	public void warn(int code, String msg) {
		// NOOP
	}
	
}
