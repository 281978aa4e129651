/*
 * Codec using standard Java serialization through SerializeCodecs. It accepts any class
 * implementing java.io.Serializable, which also covers String, Integer, Long and other types that
 * have their own codecs, and it refuses JSON output.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class SerializableObjectDigester extends
		IDigester<java.io.Serializable> {

	public SerializableObjectDigester() {
		// Uses type code 255 and order index 0, the highest type code and the lowest order index
		// among the declared constants.
		super(TYPE_JAVA_SERIALIZABLE, ORDER_JAVA_SERIALIZABLE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final java.io.Serializable decode(InputStream in)
			throws IOException {
		return SerializeCodecs.decodeJavaSerializable(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, java.io.Serializable target)
			throws IOException {
		SerializeCodecs.encodeJavaSerializable(out, target);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, java.io.Serializable target) throws IOException {
		// Always throws SerializeException with a bundled message.
		throw new SerializeException(ResourceContext
				.getBundledMessage("cannot.convert.json.Serializable"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		return java.io.Serializable.class.isAssignableFrom(clazz);
	}

}
