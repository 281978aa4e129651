/*
 * Codec for null values: encoding writes no bytes, decoding reads none and yields null, JSON
 * output is the literal null, and only Void.class is accepted.
 */
package com.melrebex.broker.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class NullDigester extends IDigester<Object> {

	public NullDigester() {
		super(TYPE_INDEX_NULL, ORDER_INDEX_NULL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object decode(InputStream in) throws IOException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, Object target)
			throws IOException {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void json(Writer out, Object target) throws IOException {
		out.append("null");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		if (clazz == Void.class) {
			return true;
		}
		return false;
	}

}
