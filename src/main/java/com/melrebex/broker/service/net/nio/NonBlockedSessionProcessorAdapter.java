package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.annotation.ParentAssign;

/**
 * Non-Blocked I/O 처리를 담당하는 SessionProcessor의 구현 Adapter
 *
 * @param <T> 처리 대상 session 타입
 */
public abstract class NonBlockedSessionProcessorAdapter<T extends NonBlockedIoSession>
										implements NonBlockedSessionProcessor<T>
{
	@ParentAssign
	NonBlockedIoServiceConfig			serviceConfig						= null;
	
	/**
	 * IoService Config 정보
	 * @return IoService Config 정보
	 */
	public final NonBlockedIoServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}
	
	/**
	 * IoService Config 지정
	 * @param serviceConfig 지정 대상 IoService Config 정보
	 */
	public final void setServiceConfig(final NonBlockedIoServiceConfig serviceConfig)
	{
		this.serviceConfig = serviceConfig;
	}
}
