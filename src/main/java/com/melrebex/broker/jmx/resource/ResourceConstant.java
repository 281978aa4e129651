/*
 * Attribute keys shared by the memory usage and summary models.
 */
package com.melrebex.broker.jmx.resource;

public interface ResourceConstant {
	public static final String
	KEY_NAME = "KEY_NAME",
	KEY_INIT = "KEY_INIT",
	KEY_USED = "KEY_USED",
	KEY_COMMITTED = "KEY_COMMITTED",
	KEY_MAX = "KEY_MAX";
}
