/*
 * Lazily created singleton that serves as parent for blocking I/O services and is itself a child
 * of the net master service. Its first getService call registers a BlockedIoSessionInvoker with
 * ExecutorPoolInvoker before building the instance, so BlockedIoSession jobs have an invoker.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.NetChildService;
import com.melrebex.broker.service.net.NetMasterService;

/**
 * 모든 socket 서비스의 기반 서비스
 */
public final class BlockedIoService extends AbstractMasterKernelService implements NetChildService {
	public static final String SERVICE_NAME = "blocked-io";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] { BlockedIoChildService.class };
	private static BlockedIoService service = null;

	/**
	 * Synchronized, so concurrent first calls register the invoker once and create the service
	 * once.
	 */
	public static final synchronized BlockedIoService getService() {
		if(service == null) {
			ExecutorPoolInvoker.registInvoker(new BlockedIoSessionInvoker());
			service = new BlockedIoService();
		}
		return service;
	}
	
	private BlockedIoService() {
		super(NetMasterService.getService(), SERVICE_NAME, ResourceContext.getBundledMessage("bio.master.service.desc"), SERVICE_CHILD_TYPES);
	}
}
