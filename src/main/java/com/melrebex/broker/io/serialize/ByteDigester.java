/*
 * Digester for single Byte values, written as one raw byte with no prefix; JSON output goes
 * through SerializeCodecs.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class ByteDigester extends IDigester<Byte> {

    public ByteDigester() {
	super(5, 4);
    }

    @Override
    public final Byte decode(InputStream in) throws IOException {
	// read() gives 0 to 255, or -1 at end of stream.
	return BitsUtil.getByte(in.read());
    }

    @Override
    public final void encode(OutputStream os, Byte target) throws IOException {
	// write(int) keeps only the low eight bits, so the unboxed value -1 goes out as 0xFF.
	os.write(target);
	os.flush();
    }

    @Override
    public final void json(Writer writer, Byte value) throws IOException {
	SerializeCodecs.jsonPrimitive(value, writer);
    }

    @Override
    public final boolean accept(Class clazz) {
	if (clazz != Byte.class && clazz != byte.class) {
	    return false;
	}
	else {
	    return true;
	}
    }
}
