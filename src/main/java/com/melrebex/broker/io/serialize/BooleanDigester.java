/*
 * Digester for Boolean values. Binary encoding, decoding and JSON output are all delegated to
 * SerializeCodecs, and accept matches both the wrapper class and the primitive boolean type.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class BooleanDigester extends IDigester<Boolean> {

    public BooleanDigester() {
	super(4, 3);
    }

    @Override
    public final Boolean decode(InputStream in) throws IOException {
	return SerializeCodecs.decodeBoolean(in);
    }

    @Override
    public final void encode(OutputStream os, Boolean target) throws IOException {
	SerializeCodecs.encodeBoolean(target, os);
    }

    @Override
    public final void json(Writer writer, Boolean value) throws IOException {
	SerializeCodecs.jsonPrimitive(value, writer);
    }

    /**
     * Class identity is compared, so only Boolean.class and boolean.class pass.
     */
    @Override
    public boolean accept(Class clazz) {
	if (clazz != Boolean.class && clazz != boolean.class) {
	    return false;
	}
	else {
	    return true;
	}
    }

}
