/*
 * Writes a Throwable as three parts: a length-prefixed block of standard Java serialization bytes
 * (length 0 when serialization fails), then the class name, then the message. Decoding tries to
 * rebuild the original exception from that block. When the block is empty or cannot be
 * deserialized, it falls back to a plain Throwable built from the class name and message.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * 
 * Throwable Object 인코딩을 담당함
 * 
 */
public final class ThrowableDigester extends IDigester<Throwable> {
	
	/**
	 * Accepts every Throwable subtype. Among the digesters that accept a class, the one with the
	 * highest order wins.
	 */
	public ThrowableDigester() {
		super(30, 17);
	}
	
	/**
	 * 예외객체를 인코딩한다.
	 * @throws IOException
	 */
	@Override
	public final void encode(OutputStream out, Throwable obj) throws IOException {
		//먼저 Java Encoding이 가능하면 가능한한 원본을 유지하기 위해 level1으로 인코딩을 시도한다.
		ByteArrayOutputStream ost = null;
		try {
			// Serializing into a memory buffer first lets the byte count be written ahead of the
			// bytes. A failure during serialization writes nothing partial to out.
			ost = new ByteArrayOutputStream();
			SerializeCodecs.encodeJavaSerializable(ost, obj);
			SerializeCodecs.encodeInteger(ost.size(), out);
			ost.writeTo(out);
		} catch (Throwable thw) {
			if (DebugEchoEvent.isEnable()) {
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("throwable.serialize.fail", 
						obj.getClass().getName(), thw.toString()));
			}
			
			// A zero length tells decode to skip straight to the class name and message.
			SerializeCodecs.encodeInteger(0, out);
		} finally {
			ObjectFinalizer.close(ost);
		}
		// These two strings follow the serialized block even when serialization succeeded.
		SerializeCodecs.encodeString(obj.getClass().getName(), out);
		SerializeCodecs.encodeString(obj.getMessage(), out);
	}
	
	@Override
	public final Throwable decode(InputStream in) throws IOException {
		int size = SerializeCodecs.decodeInteger(in); 
		// A size of 0 or less skips deserialization entirely.
		if (size > 0) {
			byte[] tmp = new byte[size];
			IOUtil.readFully(in, tmp);
			
			ByteArrayInputStream bai = null;
			try {
				bai = new ByteArrayInputStream(tmp);
				Throwable throwable = (Throwable) SerializeCodecs.decodeJavaSerializable(bai);
				if (throwable != null) {
					return throwable;
				}
			} catch (Throwable thw) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("throwable.deserialize.fail"), thw);
			} finally {
				ObjectFinalizer.close(bai);
			}
		}
		
		String clazz = SerializeCodecs.decodeString(in, getDigestCharset());
		String message = SerializeCodecs.decodeString(in, getDigestCharset());
		// The fallback keeps only the original class name and message, not the original type.
		return new Throwable(ResourceContext.getBundledMessage("", clazz, message));
	}
	
	@Override
	public final void json(Writer out, Throwable obj) throws IOException {
		SerializeCodecs.jsonString(obj, out);
	}
	
	@Override
	public final boolean accept(Class clazz) {
		return Throwable.class.isAssignableFrom(clazz);
	}
}
