/*
 * Kernel service wrapping one client connector configuration: the constructor builds the socket
 * connector from the config, and starting or stopping the service starts or stops that config
 * before the base lifecycle step.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.lang.ResourceContext;

public final class NetBioClientSocketConnector extends KernelServiceImpl
{
	NetBioClientSocketConnector(SocketIoConnectorConfig cfg)
	{
		super(
			false,
			cfg.getId(),
			ResourceContext.getBundledMessage("net.bio.client.socket.container.service.desc", cfg.getId())
		);

		config = cfg;
		connector = new NetBioSocketIoConnector(cfg);
		// Asks the kernel to start this service as soon as it is registered with its master.
		setStartOnRegist(true);
	}

	final SocketIoConnectorConfig config;
	final NetBioSocketIoConnector connector;

	public final SocketIoConnectorConfig getConfig()
	{
		return(config);
	}

	public final NetBioSocketIoConnector getConnector() {
		return(connector);
	}

	protected void doStart() throws Throwable
	{
		config.start();
		super.doStart();
	}

	protected void doStop() throws Throwable
	{
		config.stop();
		super.doStop();
	}
}
