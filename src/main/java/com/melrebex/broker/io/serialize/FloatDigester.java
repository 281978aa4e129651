/*
 * Digester for Float values. The boxed value is unboxed and passed to SerializeCodecs for its
 * binary form, then the stream is flushed; decode and JSON output also delegate to
 * SerializeCodecs.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class FloatDigester extends IDigester<Float> {

    public FloatDigester() {
	super(27, 8);
    }

    @Override
    public final Float decode(InputStream in) throws IOException {
	return SerializeCodecs.decodeFloat(in);
    }

    @Override
    public final void encode(OutputStream os, Float target) throws IOException {
	SerializeCodecs.encodeFloat(target.floatValue(), os);

	os.flush();
    }

    @Override
    public final void json(Writer writer, Float value) throws IOException {
	SerializeCodecs.jsonPrimitive(value, writer);
    }

    @Override
    public final boolean accept(Class clazz) {
	// Accepts the wrapper Float and the primitive float class, nothing else.
	if (clazz != Float.class && clazz != float.class) {
	    return false;
	}
	else {
	    return true;
	}
    }

}
