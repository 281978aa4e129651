/*
 * Socket configuration base for blocking services.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.service.net.transport.socket.SocketIoServiceConfigAdapter;

public abstract class BlockedIoServiceConfigAdapter
		extends SocketIoServiceConfigAdapter
		implements BlockedIoServiceConfig {
	
	/**
	 * Bound to the timer-queue-factor element; the field starts at 100.
	 */
	@MemberField(elementName="timer-queue-factor")
	int timerQueueFactor = 100;
}
