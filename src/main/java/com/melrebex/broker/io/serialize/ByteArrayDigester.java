/*
 * Encodes byte arrays as an int length followed by the raw bytes and decodes them back. JSON
 * output is the array as a quoted Base64 string.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.encode.Base64Delegate;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class ByteArrayDigester extends IDigester<byte[]> {

    public ByteArrayDigester() {
	super(9, 1);
    }

    @Override
    public boolean accept(Class clazz) {
	// Matches byte[] only; Byte[] has component type Byte and is rejected.
	if (!clazz.isArray()) {
	    return false;
	}
	else if (clazz.getComponentType().equals(byte.class)) {
	    return true;
	}

	return false;
    }

    @Override
    public byte[] decode(InputStream in) throws IOException {
	// レングスを取得
	int size = SerializeCodecs.decodeInteger(in);

	// Negative lengths are rejected before any buffer is sized from them.
	if (size < 0) {
	    throw new IOException("invalid byte array length: " + size);
	}

	// Zero returns a shared empty array, which is also what a null array encoded below reads back
	// as.
	if (size == 0) {
	    return Constant.BLANK_BYTE_ARRAY;
	}

	// Buffer and chunk are sized from the declared length capped at 8192, so a 10000-byte array is
	// requested as at most 8192 and then the remaining 1808 bytes.
	int chunkSize = Math.min(size, 8192);
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];

	int remain = size;
	while (remain > 0) {
	    int b = in.read(chunk, 0, Math.min(chunk.length, remain));

	    if (b < 0) {
		throw new EOFException();
	    }

	    buffer.write(chunk, 0, b);
	    remain -= b;
	}

	return buffer.toByteArray();
    }

    @Override
    public final void encode(OutputStream os, byte[] target) throws IOException {
	if (target == null) {
	    SerializeCodecs.encodeInteger(0, os);
	}
	else {
	    // レングスを先ず記述する
	    SerializeCodecs.encodeInteger(target.length, os);

	    os.write(target);
	}
    }

    @Override
    public final void json(Writer writer, byte[] value) throws IOException {
	writer.append('"');
	writer.append(Base64Delegate.encode(value));
	writer.append('"');
    }
}
