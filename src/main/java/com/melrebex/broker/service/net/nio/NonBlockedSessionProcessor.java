package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.transport.socket.SocketServiceInfo;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Non-Blocked I/O 처리를 담당하는 SessionProcessor definition
 *
 * @param <T> 처리 대상 session 타입
 */
public interface NonBlockedSessionProcessor<T extends NonBlockedIoSession>
{
	/**
	 * Non-Blocked Session Processing Start
	 */
	public void start();
	
	
	/**
	 * Non-Blocked Session Processor Stop
	 */
	public void stop();
	
	/**
	 * accept opertaion의 비동기 처리를 위한 참조 등록
	 * @param channel accept 처리의 원본이 되는 ServerSocketChannel 객체
	 * @param info accept event 처리 결과로 등록될 정보
	 */
	public void registAcceptOperation(ServerSocketChannel channel, SocketServiceInfo info);

	/**
	 * connect opertaion의 비동기 처리를 위한 참조 등록
	 * @param channel connect 처리의 원본이 되는 SocketChannel 객체
	 * @param session connect event 처리 결과로 등록될 session 객체
	 */
	public void registConnectOperation(final SocketChannel channel, final T session);

	/**
	 * write operation의 비동기 처리를 위한 처리 대기열 등록
	 * @param session write opertaion 처리를 위해 등록될 session
	 */
	public void registWriteOperation(final T session);

	/**
	 * session resource clear
	 * @param session 리소스 해제 대상 session
	 */
	public void clearSession(T session);

	/**
	 * accept된 session을 등록한다.
	 * @param session accept된 session
	 */
	public void acceptComplete(T session);

	/**
	 * connect된 session을 등록한다.
	 * @param session channel 처리를 위해 등록될 session
	 */
	public void connectComplete(T session);

	/**
	 * read operation의 비동기 처리를 위한 참조 등록
	 * @param session read 처리 대상 세션
	 */
	public void registReadOperation(T session);
	

	/**
	 * 비동기 write 요청이 완료된 경우의 처리
	 * @param session 처리 완료대상 session
	 */
	public void writeComplete(T session);

	/**
	 * 비동기 read 요청이 완료된 경우의 처리
	 * @param session 처리 완료대상 session
	 */
	public void readComplete(T session);
	
	/**
	 * dispatch the item by event type.
	 * 
	 * @param item dispatch 대상 item
	 */
	public void dispatchSelectableChannelItem(final SelectableChannelItem item);

}
