/*
 * Socket service configuration base that also counts as non-blocking configuration, with no
 * settings or behavior beyond its parent.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.transport.socket.SocketIoServiceConfigAdapter;

public abstract class NonBlockedIoServiceConfigAdapter extends SocketIoServiceConfigAdapter
													   implements NonBlockedIoServiceConfig
{
	/**
	 * 생성자
	 */
	protected NonBlockedIoServiceConfigAdapter()
	{
		
	}

}
