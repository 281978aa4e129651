package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoSession;

/**
 * Non-Blocked I/O 처리를 담당하는 Session definition
 *
 */
public interface NonBlockedIoSession extends IoSession
{
	/**
	 * NonBlockedSessionProcessor를 반환
	 * @return NonBlockedSessionProcessor를 반환
	 */
	public NonBlockedSessionProcessor getProcessor();
	
	/**
	 * 비동기 방식의 Write 처리
	 * @throws Exception write 처리 실패 시
	 */
	public void asyncWrite() throws Exception;

	/**
	 * write 대기열에 남은 항목이 있는지 여부
	 * @return 남은 항목이 있으면 true
	 */
	public boolean hasWriteItem();
}
