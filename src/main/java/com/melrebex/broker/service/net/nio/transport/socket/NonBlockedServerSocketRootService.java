/*
 * Provides the single root service for non-blocking server socket containers. It is created once,
 * registered under the network master service with one allowed child type, and lets callers find a
 * container child by name.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.NetChildService;
import com.melrebex.broker.service.net.NetMasterService;

public final class NonBlockedServerSocketRootService extends AbstractMasterKernelService implements NetChildService {
	public static final String SERVICE_NAME = "nioServer";
	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[]{NonBlockedServerSocketContainer.class};
	/**
	 * Created eagerly as the one shared instance; every caller of getService gets it.
	 */
	private static final NonBlockedServerSocketRootService service = new NonBlockedServerSocketRootService();
	
	public static final NonBlockedServerSocketRootService getService(){
		return service;
	}
	
	private NonBlockedServerSocketRootService(){
		super(NetMasterService.getService()
			, SERVICE_NAME
			, ResourceContext.getBundledMessage("net.nio.servier.socket.master.service.desc")
			, SERVICE_CHILD_TYPES
		);
	}
	
	/**
	 * Looks the name up among the registered children. An unknown name is reported through
	 * ExceptionGW, with the name placed in the bundled message.
	 */
	public final NonBlockedServerSocketContainer lookupContainerService(String name){
		KernelService service = getChildService(name);
		if(service == null)
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.container.service", name));
		
		return (NonBlockedServerSocketContainer) service;
	}
}
