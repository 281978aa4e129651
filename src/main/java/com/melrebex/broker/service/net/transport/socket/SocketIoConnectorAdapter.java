/*
 * Connects to the address and port held in its connector config's SocketServiceInfo, leaving the
 * real connect to subclasses.
 */
package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.service.net.core.IoConnectorAdapter;
import com.melrebex.broker.service.net.core.IoConnectorConfig;
import com.melrebex.broker.service.net.core.IoSession;

import java.net.InetSocketAddress;

/**
 * connector of socket services: connects to the address of its connector config
 */
public abstract class SocketIoConnectorAdapter extends IoConnectorAdapter {

	public abstract IoSession connect(InetSocketAddress remoteAddress, InetSocketAddress localAddress, IoConnectorConfig config) throws Exception;

	@Override
	public final IoSession connect() throws Exception {
		IoConnectorConfig config = getConnectorConfig();
		SocketServiceInfo info = (SocketServiceInfo) config.getServiceInfo();
		// The local address passed is null. The config's service info must be a SocketServiceInfo,
		// or the cast above fails.
		return connect(new InetSocketAddress(info.getServiceAddress(), info.getServicePort()), null, config);
	}
}
