/*
 * Lets objects write themselves to byte streams and read themselves back, with an optional filter
 * between the raw form and the stream. A filtered type keeps its raw format in filterEncode and
 * filterDecode, and it sends serialize and deserialize through a StreamSerializableFilter such as
 * GZIP. GZIP skips compression whenever the THREAD_ATTR_TEMP_COMPRESS thread attribute is set. The
 * writer and the reader must therefore see the same setting, or the reader takes raw bytes for a
 * length prefix.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public interface StreamSerializable {

    public interface FilteredStreamSerializable extends StreamSerializable {

	public void filterEncode(OutputStream out) throws IOException;

	public void filterDecode(InputStream in) throws IOException;
    }

    public interface StreamSerializableFilter {

	public void serialize(FilteredStreamSerializable target, OutputStream out) throws IOException;

	public void deserialize(FilteredStreamSerializable target, InputStream in) throws IOException;
    }

    /**
     * Compresses the raw form into a memory buffer first, because its byte count is written as an
     * int before the gzip bytes.
     */
    public static final StreamSerializableFilter GZIP = new StreamSerializableFilter() {
	@Override
	public void serialize(FilteredStreamSerializable target, OutputStream out) throws IOException {
	    if (ThreadAttribute.getAttribute(StreamSerializer.THREAD_ATTR_TEMP_COMPRESS) != null) {
		target.filterEncode(out);
		return;
	    }

	    ExtendedByteArrayOutputStream os = null;

	    try {
		os = ExtendedByteArrayOutputStream.getInstance();

		GZIPOutputStream gz = new GZIPOutputStream(os);

		target.filterEncode(gz);

		gz.finish();

		int compressSize = os.size();

		SerializeCodecs.encodeInteger(compressSize, out);
		os.writeTo(out);
	    }
	    finally {
		ObjectFinalizer.close(os);
	    }

	    out.flush();
	}

	@Override
	public void deserialize(FilteredStreamSerializable target, InputStream in) throws IOException {
	    if (ThreadAttribute.getAttribute(StreamSerializer.THREAD_ATTR_TEMP_COMPRESS) != null) {
		target.filterDecode(in);
		return;
	    }

	    int compressSize = SerializeCodecs.decodeInteger(in);

	    if (compressSize < 0) {
		throw new IOException(ResourceContext.getBundledMessage("compress.stream.crash", //
			String.valueOf(compressSize), //
			String.valueOf(0)));
	    }

	    // Exactly compressSize bytes are read before decompressing, so nothing past this object is
	    // consumed; 20000 bytes are requested as 8192, 8192 and 3616 when each read fills its
	    // chunk.
	    int chunkSize = Math.min(compressSize, 8192);
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
	    byte[] chunk = new byte[chunkSize];

	    int readSize = 0;
	    for (int b = 0; readSize < compressSize;) {
		b = in.read(chunk, 0, Math.min(chunk.length, compressSize - readSize));

		if (b < 0) {
		    break;
		}

		buffer.write(chunk, 0, b);
		readSize += b;
	    }

	    // An early end of stream leaves readSize short, and the error reports both counts.
	    if (readSize != compressSize) {
		throw new IOException(ResourceContext.getBundledMessage("compress.stream.crash", //
			String.valueOf(compressSize), //
			String.valueOf(readSize)));
	    }

	    GZIPInputStream gz = null;

	    try {
		gz = new GZIPInputStream(new ByteArrayInputStream(buffer.toByteArray()));

		target.filterDecode(gz);
	    }
	    finally {
		ObjectFinalizer.close(gz);
	    }
	}
    };

    public String getTargetClassName();

    public void serialize(OutputStream out) throws IOException;

    public void deserialize(InputStream in) throws IOException;
}
