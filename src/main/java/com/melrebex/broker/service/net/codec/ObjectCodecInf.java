/*
 * One object codec that decodes, encodes and reads settings from its factory.
 */
package com.melrebex.broker.service.net.codec;

public interface ObjectCodecInf extends ProtocolDecoder<Object>, ProtocolEncoder<Object> {

	void setFactory(ObjectCodecFactory factory);

}
