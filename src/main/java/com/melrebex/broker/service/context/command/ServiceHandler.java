package com.melrebex.broker.service.context.command;

import com.melrebex.broker.service.net.core.IoSession;

/**
 * ServiceHandleCommand에서 start/stop/list를 처리하기 위해 사용되는 class
 * 
 * 
 * 
 */
public abstract class ServiceHandler
{
	/**
	 * keyword may be null when no keyword argument was given.
	 */
	abstract void handle(IoSession session, String keyword) throws Throwable;
}
