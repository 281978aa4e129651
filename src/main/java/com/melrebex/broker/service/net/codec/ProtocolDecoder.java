package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.service.net.core.IoSession;

import java.io.InputStream;

/**
 * A decoder turns the bytes of an incoming stream into one message of type T for a session.
 */
public interface ProtocolDecoder<T> {

	/**
	 * decode protocol
	 * 
	 * @param session
	 * @param in
	 * @return decoded message
	 * @throws Exception
	 */
	T decode(IoSession session, InputStream in) throws Exception;

	/**
	 * decoder resources dispose<br>
	 * decoder destroy 시에 리소스 해제를 위한 method
	 * 
	 * @param session
	 * @throws Exception
	 */
	void dispose(IoSession session) throws Exception;
}
