package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.service.net.core.IoServiceConfigAdapter;

/**
 * config of a socket service: the address a server binds and a client connects to
 */
public abstract class SocketIoServiceConfigAdapter extends IoServiceConfigAdapter {

	@Override
	public final synchronized SocketServiceInfo getServiceInfo() {
		if (serviceInfo == null) {
			serviceInfo = new SocketServiceInfo(serviceAddress, servicePort);
		}
		return serviceInfo;
	}

	private SocketServiceInfo serviceInfo = null;

	// host name or ip; none = every local address (server)
	//
	@MemberField(elementName = "service-address")
	String serviceAddress = null;

	@MemberField(elementName = "service-port", nullable = false)
	int servicePort = -1;
}
