/*
 * Contract for message receivers: isAcceptableType filters by message class, and
 * messageArriveError receives what messageArrive threw.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.core.IoSession;

public interface MessageDelegator extends KernelService {
	public boolean isAcceptableType(Class type);
	public void messageArrive(IoSession session, Object message) throws Throwable;
	public void messageArriveError(IoSession session, Object message, Throwable thw);
}
