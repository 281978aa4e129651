/*
 * Declares the single callback through which a ModelInspectEvent reaches a listener.
 */
package com.melrebex.broker.model;

public interface ModelInspectEventListener {

	public void event(final ModelInspectEvent event);
}
