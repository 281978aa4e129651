/*
 * Base64-encodes byte arrays, array ranges and whole streams with the basic encoder, which adds no
 * line breaks.
 */
package com.melrebex.broker.util.encode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

/**
 * 줄바꿈 없는 BASE64 인코딩.
 */
public final class Base64Delegate {
	private Base64Delegate() {
	}

	public static String encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * b[off] ~ b[end - 1] 을 인코딩하여 out 에 쓴다.
	 */
	public static void encode(byte[] b, int off, int end, OutputStream out) throws IOException {
		// The range is copied because encode takes a whole array. end is exclusive, so off equal
		// to end writes nothing.
		out.write(Base64.getEncoder().encode(Arrays.copyOfRange(b, off, end)));
	}

	public static void encode(InputStream in, final Writer writer) throws IOException {
		OutputStream out = Base64.getEncoder().wrap(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Each encoded byte is an ASCII code, so it becomes exactly one char.
				writer.write(b);
			}
		});
		in.transferTo(out);
		// Closing the wrapper writes the final group and its padding. The Writer is neither
		// flushed nor closed.
		out.close();
	}
}
