/*
 * Compresses exactly length bytes of in into out as zlib data at the given Deflater level.
 */
package com.melrebex.broker.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * zlib compress of a fixed length (same format as GzipCompressorV1's blocks: Deflater, nowrap=false).
 */
public final class GzipCompressOutputStream {
	private GzipCompressOutputStream() {
	}

	public static final void compressStream(InputStream in, OutputStream out, int level, int length) throws IOException {
		final Deflater deflater = new Deflater(level);
		try {
			final DeflaterOutputStream zip = new DeflaterOutputStream(out, deflater);
			IOUtil.copyStreamFixedLength(in, zip, length);
			// finish writes the remaining zlib data without closing out; the finally then ends the
			// Deflater, releasing its native memory even when the copy throws.
			zip.finish();
		} finally {
			deflater.end();
		}
	}
}
