/*
 * Marker interface, with no members of its own, for models that an Executor can run.
 */
package com.melrebex.broker.model;

public interface ExecutableModel extends ModelFoundation{
	
}
