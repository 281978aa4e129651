/*
 * Codec for any Map implementation: binary encode and decode and JSON output all delegate to
 * SerializeCodecs. accept matches every class assignable to Map.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

public final class MapDigester extends IDigester<Map> {

	public MapDigester() {
		super(TYPE_INDEX_MAP, ORDER_INDEX_MAP);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Map decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeMap(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, Map target)
			throws IOException {
		// Unlike the integer and long codecs, no flush follows this write.
		SerializeCodecs.encodeMap(target, out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, Map target) throws IOException {
		SerializeCodecs.jsonMap(target, out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accept(Class clazz) {
		return Map.class.isAssignableFrom(clazz);
	}

}
