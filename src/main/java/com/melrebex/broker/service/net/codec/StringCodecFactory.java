/*
 * Converts whole stream contents to text and back in a configurable charset, with optional
 * trimming on decode. A single inner StringCodec serves as both decoder and encoder. It reads
 * charset and trim from the enclosing factory, so changing those fields affects both directions.
 */
package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.BitsUtil;

import java.io.InputStream;
import java.io.OutputStream;

public final class StringCodecFactory implements ProtocolCodecFactory<String, String> {

	// shared codec used for both decoding and encoding
	//
	final StringCodec codec;

	public StringCodecFactory() {
		codec = new StringCodec();
	}

	@Override
	public ProtocolDecoder<String> getDecoder() {
		return codec;
	}

	@Override
	public ProtocolEncoder<String> getEncoder() {
		return codec;
	}

	class StringCodec implements ProtocolDecoder<String>, ProtocolEncoder<String> {
		@Override
		public final String decode(IoSession session, InputStream in) throws Exception {
			// Reads everything left in the stream, so one call consumes the whole message; with
			// trim on, "  hi \n" decodes to "hi".
			String message = IOUtil.readFullyString(in, charset);
			return trim ? message.trim() : message;
		}

		@Override
		public CommunicationBuffer encode(IoSession session, String message) throws Exception {
			CommunicationBuffer targetArray = null;
			OutputStream out = null;
			try {
				byte[] array = message.getBytes(charset);
				if (array == null) {
					return null;
				}
				// Unlike ObjectCodec, this writes no length integer; the buffer holds only the raw
				// bytes, which matches decode reading to the end of the stream.
				targetArray = CommunicationBuffer.getArrayInstance(BitsUtil.getDepth(array.length));
				out = targetArray.getOutputStream();
				out.write(array, 0, array.length);
				// buffer writing
				//
				return targetArray;
			} catch (Throwable e) {
				ObjectFinalizer.close(targetArray);
				throw new RuntimeException(ResourceContext.getBundledMessage("encode.write.fail"), e);
			} finally {
				ObjectFinalizer.close(out);
			}
		}

		@Override
		public final void dispose(IoSession session) throws Exception {}
	}

	@MemberField
	String charset = Constant.FILE_ENCODING;

	@MemberField
	boolean trim = true;
}
