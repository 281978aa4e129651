/*
 * Wraps another StreamSerializable by serializing it once, at construction, into a
 * BufferedRandomAccessStream and keeping the class name needed to rebuild it. recover decodes the
 * buffered bytes back into an object on its first successful call and caches it, while serialize
 * copies the buffered bytes out unchanged, so the message can be passed on without decoding. Both
 * readers rewind the stream while holding its lock, so their read positions do not interleave.
 */
package com.melrebex.broker.digest.serialize;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public final class StreamSerializableMessage extends CloseAdapter implements StreamSerializable {

	public StreamSerializableMessage(StreamSerializable arg) throws Throwable {
		super(true);
		// Wrapping another message is refused, so the buffered bytes come from the wrapped
		// object's own serialize.
		if (arg.getClass().equals(StreamSerializableMessage.class)) {
			throw new RuntimeException("cannot instanciate StreamSerializableMessage class");
		}
		// The argument's target class name takes precedence, and its runtime class name is used
		// only when that returns null.
		this.name = arg.getTargetClassName() == null ? arg.getClass().getName() : arg.getTargetClassName();
		this.stream = BufferedRandomAccessStream.getInstance(14);

		OutputStream out = null;
		try {
			out = this.stream.getOutputStream();
			arg.serialize(out);
			out.flush();
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	@SuppressWarnings("unchecked")
	public final <T extends StreamSerializable> T recover(Class<T> type) throws Exception {
		if (this.source == null) {
			synchronized (stream) {
				// Rewinding to 0 lets recover read the full content even after serialize or an
				// earlier read has moved the position.
				stream.setReadPoint(0);
				InputStream in = null;
				try {
					in = this.stream.getInputStream();
					this.source = SerializeCodecs.decodeStreamSerializable(name, in, type);
				} finally {
					ObjectFinalizer.close(in);
				}
			}
		}
		return (T) source;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ファイナライズ・クローズ処理
	// ///////////////////////////////////////////////////////////////////////
	@Override
	protected final void innerClose() {
		ObjectFinalizer.close(stream);
		// Both fields are cleared after closing, so the buffer and the decoded object are released
		// together.
		stream = null;
		ObjectFinalizer._finalize(source);
		source = null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// StreamSerializable
	// ///////////////////////////////////////////////////////////////////////
	public final void deserialize(InputStream in) throws IOException {
		// Data enters this wrapper only through the constructor, and decoding happens only through
		// recover.
		throw new RuntimeException("never call this method");
	}

	public final void serialize(OutputStream out) throws IOException {
		synchronized (stream) {
			stream.setReadPoint(0);
			stream.dump(out);
		}
	}

	public final String getTargetClassName() {
		return name;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////////////////////////////
	// final field
	final String name;
	// member field
	BufferedRandomAccessStream stream = null;
	StreamSerializable source = null;

}
