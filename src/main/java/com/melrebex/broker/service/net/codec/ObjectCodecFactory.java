/*
 * Loads an ObjectCodecInf by reflection during validation and hands out that single instance as
 * both decoder and encoder. It links the codec back to this factory so the codec can read
 * bufferDepth.
 */
package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public final class ObjectCodecFactory implements ProtocolCodecFactory<Object, Object> {

	ObjectCodecInf inf = null;

	// return the loaded codec
	//
	@Override
	public ProtocolDecoder<Object> getDecoder() {
		// Returns null until validateObjectCodecFactory has run.
		return inf;
	}

	// return the loaded codec
	//
	@Override
	public ProtocolEncoder<Object> getEncoder() {
		return inf;
	}

	public final int getBufferDepth() {
		return bufferDepth;
	}

	@ValidationMethod
	public final void validateObjectCodecFactory() {
		// codecClassName is relative to this factory's package, so "ObjectCodec" becomes
		// com.melrebex.broker.service.net.codec.ObjectCodec; newInstance needs an accessible
		// no-argument constructor.
		String className = Constant.getPackageName(ObjectCodecFactory.class).concat(".")
				.concat(codecClassName);
		// reflection load
		//
		try {
			inf = (ObjectCodecInf) Class.forName(className).newInstance();
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(131071,
					ResourceContext.getBundledMessage("codec.instanciate.error", className),
					thw
			);
		}
		inf.setFactory(this);
	}

	@MemberField(elementName = "codec-class-name", nullable = false)
	String codecClassName = null;

	@MemberField(elementName = "buffer-depth", nullable = false)
	int bufferDepth = -1;
}
