/*
 * Serializes arbitrary objects to and from a length-prefixed stream form, using the serializer
 * that StreamSerializer provides. Encoding takes its buffer depth from the ObjectCodecFactory
 * given to setFactory, so setFactory must run before the first encode.
 */
package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;

import java.io.InputStream;
import java.io.OutputStream;

public final class ObjectCodec implements ObjectCodecInf {
	@Override
	public final Object decode(IoSession session, InputStream in) throws Exception {
		// The leading integer is the message length, and at least that many bytes must still be
		// available. For example, length 120 with 80 available reports the shortfall and returns
		// null instead of reading a partial object.
		int length = SerializeCodecs.decodeInteger(in);
		int available = in.available();
		if (available < length) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("not.enough.bytes.in.stream",
							String.valueOf(length), String.valueOf(available)));
			return null;
		}

		try {
			return StreamSerializer.getSerializer().decode(in);
		} catch (Throwable thw) {
			// decoding failed: interrupt the session
			session.interrupt();
			ExceptionGW.filterThrowable("decode fail", thw);
			return null;
		}
	}

	@Override
	public final CommunicationBuffer encode(IoSession session, Object message) throws Exception {
		CommunicationBuffer targetArray = null;
		OutputStream out = null;
		try {
			targetArray = CommunicationBuffer.getArrayInstance(factory.getBufferDepth());
			out = targetArray.getOutputStream();
			// The zero fills the slot that decode reads as the length integer, and
			// calculateActualSize runs only after the body has been written.
			SerializeCodecs.encodeInteger(0, out);
			StreamSerializer.getSerializer().encode(out, message);
			// buffer writing
			//
			targetArray.calculateActualSize();
			return targetArray;
		} catch (Throwable e) {
			// The buffer is closed only on failure, because on success the caller owns the
			// returned buffer; the output stream is always closed in finally.
			ObjectFinalizer.close(targetArray);
			throw new RuntimeException(ResourceContext.getBundledMessage("encode.write.fail"), e);
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	ObjectCodecFactory factory = null;

	public final ObjectCodecFactory getFactory() {
		return factory;
	}

	@Override
	public final void setFactory(ObjectCodecFactory factory) {
		this.factory = factory;
	}

	@Override
	public void dispose(IoSession session) throws Exception {}
}
