/*
 * Digester for Double values. The boxed value is unboxed and passed to SerializeCodecs for its
 * binary form, then the stream is flushed; decode and JSON output also delegate to
 * SerializeCodecs.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class DoubleDigester extends IDigester<Double> {

    public DoubleDigester() {
	super(28, 9);
    }

    @Override
    public final Double decode(InputStream in) throws IOException {
	return SerializeCodecs.decodeDouble(in);
    }

    @Override
    public final void encode(OutputStream os, Double target) throws IOException {
	SerializeCodecs.encodeDouble(target.doubleValue(), os);

	os.flush();
    }

    @Override
    public final void json(Writer writer, Double value) throws IOException {
	SerializeCodecs.jsonPrimitive(value, writer);
    }

    @Override
    public final boolean accept(Class clazz) {
	// Accepts the wrapper Double and the primitive double class, nothing else.
	if (clazz != Double.class && clazz != double.class) {
	    return false;
	}
	else {
	    return true;
	}
    }

}
