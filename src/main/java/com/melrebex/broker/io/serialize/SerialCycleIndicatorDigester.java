/*
 * Codec for SerialCycleIndicator values: binary encoding and decoding delegate to SerializeCodecs,
 * while JSON conversion is refused. Only the exact SerialCycleIndicator class is accepted, so
 * subclasses do not match.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerialCycleIndicator;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class SerialCycleIndicatorDigester extends
		IDigester<SerialCycleIndicator> {

	public SerialCycleIndicatorDigester() {
		super(TYPE_INDEX_INDICATOR, ORDER_INDEX_INDICATOR);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		if (clazz == SerialCycleIndicator.class) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final SerialCycleIndicator decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeSerialCycleIndicator(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, SerialCycleIndicator target)
			throws IOException {
		SerializeCodecs.encodeSerialCycleIndicator(target, out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, SerialCycleIndicator target) throws IOException {
		// Always throws SerializeException, an unchecked exception, with a bundled message, so
		// this codec never produces JSON for an indicator.
		throw new SerializeException(ResourceContext
				.getBundledMessage("cannot.convert.json.cycle.indicator"));
	}

}
