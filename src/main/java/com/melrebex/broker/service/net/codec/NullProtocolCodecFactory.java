package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.lang.Constant;

/**
 * Null Protocol Codec Factory <br>
 * protocol apply 필요없는 경우에 사용하는 protocol codec factory
 * 
 */
public final class NullProtocolCodecFactory implements ProtocolCodecFactory {

	/**
	 * Used where no protocol needs applying. Both accessors defer to Constant.unimplements and
	 * yield null if that call returns.
	 */
	@Override
	public ProtocolDecoder getDecoder() {
		Constant.unimplements();
		return null;
	}

	@Override
	public ProtocolEncoder getEncoder() {
		Constant.unimplements();
		return null;
	}
}
