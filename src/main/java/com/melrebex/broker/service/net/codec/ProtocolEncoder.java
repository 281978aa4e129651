package com.melrebex.broker.service.net.codec;

import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;

/**
 * An encoder turns one message of type T into a CommunicationBuffer for a session.
 */
public interface ProtocolEncoder<T> {

	/**
	 * encode 결과는 CommunicationBuffer로 생성한다
	 * 
	 * @param session
	 * @param message
	 * @return encoded buffer
	 * @throws Exception
	 */
	CommunicationBuffer encode(IoSession session, T message) throws Exception;

	/**
	 * encoder resources dispose<br>
	 * encoder destroy 시에 리소스 해제를 위한 method
	 * 
	 * @param session
	 * @throws Exception
	 */
	void dispose(IoSession session) throws Exception;
}
