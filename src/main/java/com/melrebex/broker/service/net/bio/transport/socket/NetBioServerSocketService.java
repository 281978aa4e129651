/*
 * Lazily created singleton master service, placed under the blocking-I/O service, that holds the
 * server socket containers as its children.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.bio.BlockedIoChildService;
import com.melrebex.broker.service.net.bio.BlockedIoService;

public final class NetBioServerSocketService extends AbstractMasterKernelService implements BlockedIoChildService
{
	public static final String SERVICE_NAME = "socket";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[]{
		NetBioServerSocketContainer.class
	};

	private static NetBioServerSocketService service = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; containers call this
	 * from their validation to register themselves.
	 */
	public static final synchronized NetBioServerSocketService getService()
	{
		if(service == null) {
			service = new NetBioServerSocketService();
		}

		return(service);
	}

	private NetBioServerSocketService()
	{
		// Creating this service first obtains the BlockedIoService singleton, which becomes its
		// parent.
		super(
			BlockedIoService.getService(),
			SERVICE_NAME,
			ResourceContext.getBundledMessage("net.bio.server.socket.service.desc"),
			SERVICE_CHILD_TYPES
		);
	}
}
