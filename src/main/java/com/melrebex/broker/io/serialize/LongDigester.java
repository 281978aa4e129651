/*
 * Codec for Long values, built like the integer codec: it delegates the binary form and JSON to
 * SerializeCodecs and matches both Long and primitive long.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class LongDigester extends IDigester<Long> {

	public LongDigester() {
		super(TYPE_INDEX_LONG, ORDER_INDEX_LONG);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Long decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeLong(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, Long target)
			throws IOException {
		SerializeCodecs.encodeLong(target, out);
		// Flushes after each value, so the written long is pushed to the stream at once.
		out.flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, Long target) throws IOException {
		SerializeCodecs.jsonPrimitive(target, out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		if (clazz == Long.class || clazz == Long.TYPE) {
			return true;
		}
		return false;
	}

}
