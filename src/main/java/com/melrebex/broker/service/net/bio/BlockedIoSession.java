package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoSession;

import java.io.InputStream;
import java.io.OutputStream;

public interface BlockedIoSession extends IoSession {
	public OutputStream getOutputStream();
	public InputStream getInputStream();
	//wait 만큼 기다려서 입력 메시지가 있으면 처리
	//, wait가 0보다 크지 않으면 기본 read timeout 사용
	public void processIncoming(long wait);
	/**
	 * Same as processIncoming(-1), so the default read timeout applies.
	 */
	public void processIncoming();
	//수신 처리한 입력 메시지 반환
	public Object popupIncomingMessage();
	//수신 처리한 입력 메시지 반환
	//, session이 종료 될 때까지만 대기
	//, wait가 0보다 작으면 시간 제한 없이 대기
	public Object popupIncomingMessage(long wait) throws Throwable;
	//수신 처리한 입력 메시지 처리
	public boolean messageArrived(Object message);
}
