/*
 * Root singleton of the network service tree. It passes no parent to its superclass and declares
 * NetChildService as its only child type.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

/**
 * Server 동작에 필요한 제반 서비스를 수행하기 위한 기반 서비스
 */
public final class NetMasterService extends AbstractMasterKernelService {
	public static final String SERVICE_NAME = "net";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] { NetChildService.class };
	/**
	 * The other services in this package pass this instance as their parent.
	 */
	private static final NetMasterService service = new NetMasterService();

	public static final NetMasterService getService() {
		return service;
	}
	private NetMasterService() {
		// A null parent puts this service at the top.
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("net.master.service.desc"), SERVICE_CHILD_TYPES);
	}
}
