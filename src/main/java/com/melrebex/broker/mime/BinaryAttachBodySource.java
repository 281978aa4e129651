/*
 * Loads the resource named by resourceUrl into memory during validation, passes it through the
 * configured transfer encoding, and builds the Content-Type and Content-Transfer-Encoding header
 * bytes for it. Publishing then only writes these cached arrays, so validateBinaryAttachBodySource
 * has to run before publishHeader or publishBody. The encoding code comes from
 * contentTransferEncoding, which validateMimeBodySource sets. close hands the body array back to
 * ArrayContainer.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.net.UrlFile;
import com.melrebex.broker.net.UrlFileContext;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.encode.EncodeStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class BinaryAttachBodySource extends MimeBodySource implements Closeable {
	@Override
	public final void publishHeader(Map<String, Object> transferObject, OutputStream out) throws IOException {
		// Writes exactly the byte count recorded before the array was extracted, not the array's
		// own length.
		out.write(header, 0, headerLength);
	}

	@Override
	public final void publishBody(Map<String, Object> transferObject, OutputStream out) throws IOException {
		out.write(body, 0, bodyLength);
	}

	@Override
	protected final void finalize() throws Throwable {
		this.close();
	}

	@Override
	public final void close() throws IOException {
		// After this the body reference is null, so publishBody has nothing left to write.
		ArrayContainer.recycleByteArray(body);
		this.body = null;
	}

	@ValidationMethod
	public final void validateBinaryAttachBodySource() throws Exception {
		ExtendedByteArrayOutputStream byteWriter = null;
		OutputStream out = null;

		/* Mime 본문으로 전환 */
		try {
			byteWriter = ExtendedByteArrayOutputStream.getInstance();
			out = MimeUtil.getEncodeStream(this.contentTransferEncoding, byteWriter);
			UrlFileContext urlFileContext = UrlFileContext.getContext();
			UrlFile file = null;

			try {
				file = urlFileContext.parseUrl(this.resourceUrl);

				// A configured content-name wins; only a missing one falls back to the name the
				// parsed file reports.
				if (this.name == null) {
					this.name = file.getName();
				}

				urlFileContext.copyToStream(file, out);
			} finally {
				ObjectFinalizer.close(file);
			}

			// Flushing the encoding stream first pushes any bytes it still buffers into
			// byteWriter; without it bodyLength would miss the encoded tail.
			out.flush();
			byteWriter.flush();

			// The size is read before extraction because extracting also closes the writer.
			this.bodyLength = byteWriter.size();
			this.body = byteWriter.extractRawByteArrayAndClose();
		} finally {
			ObjectFinalizer.close(byteWriter);

			// Only an EncodeStream wrapper is closed here; byteWriter itself is closed on the line
			// above.
			if (out != null && out instanceof EncodeStream) {
				out.close();
			}
		}

		/* Mime 헤더로 전환 */
		try {
			byteWriter = ExtendedByteArrayOutputStream.getInstance();

			// The header is built after the body pass so that a name taken from the file is used
			// in Content-Type.
			MimeUtil.appendBinaryBaseContentType(this.name, this.headerCharset, byteWriter);
			MimeUtil.appendContentTransferEncoding(this.contentTransferEncoding, byteWriter);

			this.headerLength = byteWriter.size();
			this.header = byteWriter.extractRawByteArrayAndClose();
		} finally {
			ObjectFinalizer.close(byteWriter);
		}
	}

	/* Fields ... */
	byte[] body = null;
	int bodyLength = 0;

	byte[] header = null;
	int headerLength = 0;

	@MemberField(elementName = "resource-url", nullable = false)
	String resourceUrl = null;
}
