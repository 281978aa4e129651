/*
 * Supplies the encoder and decoder for one protocol, with their types set separately by E and D.
 */
package com.melrebex.broker.service.net.codec;

public interface ProtocolCodecFactory<E, D> {

	ProtocolEncoder<E> getEncoder();

	ProtocolDecoder<D> getDecoder();

}
