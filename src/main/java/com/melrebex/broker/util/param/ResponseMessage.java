/*
 * Carries an error message together with the stack text of its cause, converted to a string when
 * the message is built so it can be written with SerializeCodecs. CommonResponse.assignResult
 * turns it into an error response using only the message.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.util.Descripter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResponseMessage implements StreamSerializable{
	private String message;
	private String stack;
	
	/**
	 * The no-argument constructor exists for deserialize, which fills both fields.
	 */
	public ResponseMessage() {};
	
	public ResponseMessage(String message, Throwable stack) {
		this.message = message;
		this.stack = Descripter.makeDescription(stack);
	}
	
	@Override
	public final String getTargetClassName() {
		return ResponseMessage.class.getName();
	}

	public final String getMessage() {
		return message;
	}

	public final String getStack() {
		return stack;
	}

	@Override
	public void serialize(OutputStream out) throws IOException {
		// Both strings are written message first and then stack; deserialize reads them back in
		// that order.
		SerializeCodecs.encodeString(message, out);
		SerializeCodecs.encodeString(stack, out);
	}

	@Override
	public void deserialize(InputStream in) throws IOException {
		message = SerializeCodecs.decodeString(in);
		stack = SerializeCodecs.decodeString(in);
	}	
}
