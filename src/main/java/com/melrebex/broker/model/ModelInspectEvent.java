/*
 * Immutable record of one inspection result: the model concerned, a type code, a message and an
 * optional throwable, read through getters.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.util.Descripter;

/**
 * Model inspect mechanism's DTO. <br>
 */
public final class ModelInspectEvent {
	
	final AttributeModel model;
	final int type;
	final String message;
	final Throwable stack;
	
	public ModelInspectEvent(final AttributeModel model, final int type, final String message, final Throwable stack) {
		this.model = model;
		this.type = type;
		this.message = message;
		this.stack = stack;
	}
	
	public final AttributeModel getModel() {
		return model;
	}
	
	public final int getType() {
		return type;
	}

	public final String getMessage() {
		return message;
	}

	public final Throwable getStack() {
		return stack;
	}
	
	public final void printStackTrace() {
		// With no throwable attached, nothing is printed.
		if (stack == null) return;
		stack.printStackTrace();
	}
	
	public String toString() {
		return message+":\r\n"+Descripter.makeDescription(stack);
	}
}
