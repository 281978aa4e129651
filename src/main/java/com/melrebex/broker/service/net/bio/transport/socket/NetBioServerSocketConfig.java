/*
 * Child kernel service tying one acceptor configuration to its container: starting it binds the
 * configured address through the container, stopping it unbinds the address, and destroying it
 * destroys the config.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.kernel.KernelServiceImpl;

public final class NetBioServerSocketConfig extends KernelServiceImpl
{
	NetBioServerSocketConfig(NetBioServerSocketContainer container, SocketIoAcceptorConfig cfg)
	{
		super(
			false,
			cfg.getId(),
			cfg.getConfigDesc(),
			"net bio server socket",
			cfg.getConfigNote()
		);

		parent = container;
		config = cfg;
		setStartOnRegist(true);
	}

	final NetBioServerSocketContainer parent;
	final SocketIoAcceptorConfig config;

	protected void doStart() throws Throwable
	{
		// The container binds first; if the bind throws, the base start step never runs.
		parent.startService(this);
		super.doStart();
	}

	protected void doStop() throws Throwable
	{
		parent.stopService(this);
		super.doStop();
	}

	protected void doDestroy()
	{
		config.destroy();
		super.doDestroy();
	}

	public final SocketIoAcceptorConfig getConfig()
	{
		return(config);
	}
}
