/*
 * Codec for Integer values: binary encoding, decoding and JSON output delegate to SerializeCodecs,
 * and both the Integer wrapper and primitive int are accepted.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class IntegerDigester extends IDigester<Integer> {

	public IntegerDigester() {
		super(TYPE_INDEX_INTEGER, ORDER_INDEX_INTEGER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Integer decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeInteger(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, Integer target)
			throws IOException {
		SerializeCodecs.encodeInteger(target, out);
		// Flushes after every value, so each encoded integer reaches the underlying stream at
		// once.
		out.flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, Integer target) throws IOException {
		SerializeCodecs.jsonPrimitive(target, out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		// Matches by class identity only.
		if (clazz == Integer.class || clazz == Integer.TYPE) {
			return true;
		}
		return false;
	}

}
