package com.melrebex.broker.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * zlib decompress of exactly length compressed bytes (counterpart of GzipCompressOutputStream);
 * nothing past them is read from in.
 */
public final class GzipCompressInputStream {
	private GzipCompressInputStream() {
	}

	/**
	 * Reads exactly length bytes, or up to end of stream if length is negative. finish flushes the
	 * output without closing out. end frees the inflater even on failure.
	 */
	public static final void decompressStream(InputStream in, OutputStream out, int length) throws IOException {
		final Inflater inflater = new Inflater();
		try {
			final InflaterOutputStream zip = new InflaterOutputStream(out, inflater);
			IOUtil.copyStreamFixedLength(in, zip, length);
			zip.finish();
		} finally {
			inflater.end();
		}
	}
}
