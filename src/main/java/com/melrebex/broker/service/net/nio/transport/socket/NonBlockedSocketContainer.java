/*
 * Abstract socket container holding settings shared by non-blocking socket containers. These are a
 * required session processor and a pool delay time that stays 1000 when its element is absent.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessor;
import com.melrebex.broker.service.net.transport.socket.SocketIoContainer;

public abstract class NonBlockedSocketContainer extends SocketIoContainer {

	public NonBlockedSessionProcessor getSessionProcessor(){
		return this.sessionProcessor;		
	}

	@MemberField(elementName = "session-processor", nullable = false)
	protected NonBlockedSessionProcessor sessionProcessor = null;

	@MemberField(elementName = "pool-popup-delay-time")
	protected long poolDelayTime = 1000l;
}
