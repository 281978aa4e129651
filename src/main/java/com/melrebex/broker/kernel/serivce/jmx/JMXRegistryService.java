/*
 * Kernel service for one registry address, identified by IP and port, whose children are
 * JMXDomainService instances. Built without an existing Registry, it creates one on the port at
 * start and unexports it at stop. bindMBeanServer builds a domain service with a URL for this
 * address, binds two management MBeans into it, then registers and starts it. unbindMBeanServer
 * stops and destroys a child by service name.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.jmx.BroadcastEventNotify;
import com.melrebex.broker.kernel.jmx.BroadcastEventNotifyMBean;
import com.melrebex.broker.kernel.jmx.KernelServiceManage;
import com.melrebex.broker.kernel.jmx.KernelServiceManageMBean;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.InetUtil;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;

public final class JMXRegistryService extends KernelServiceImpl implements JMXService {	
	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService> SERVICE_CHILD_TYPES[] = new Class[] {
		JMXDomainService.class
	};

	JMXRegistryService(Registry registry, String ip, int port) throws Exception { 
		super(false, "registry-".concat(ip).concat(String.valueOf(port)), ResourceContext.getBundledMessage("jmx.registry.service.desc", ip, String.valueOf(port)), ResourceContext.getBundledMessage("jmx.registry.service.note", ip, String.valueOf(port)), "jmx registry bind");
		setChildTypes(SERVICE_CHILD_TYPES);
		setStartOnRegist(false);
		this.ip = ip;
		this.port = port;
		this.createRegistry = registry == null;
		this.registry = registry;
	}
	
	final Registry registry;
	final boolean createRegistry;
	final String ip;
	final int port;
	
	private Registry runtimeRegistry = null;
	@Override
	protected void doStart() throws Throwable {
		if(createRegistry) 
			runtimeRegistry = LocateRegistry.createRegistry(port);
		super.doStart();
	}

	@Override
	protected void doStop() throws Throwable {
		if(createRegistry) 
			UnicastRemoteObject.unexportObject(runtimeRegistry, true);
		super.doStop();
	}
    
	/**
	 * The IP is compared ignoring case, so host names differing only in case match.
	 */
	final boolean isMatchedRegistry(String ip, int port) {
		if(this.ip.equalsIgnoreCase(ip) && this.port == port)
			return true;
		return false;
	}

	final JMXDomainService bindMBeanServer(String publicName, String serviceName, MBeanServer mbeanServer, ClassLoader classLoader) throws Exception {
		// A null ip falls back to the local host address, for the URL only. Both MBeans are bound
		// before the child is registered and started.
		JMXDomainService newInstance = new JMXDomainService(publicName, JMXUtil.createServiceURL(ip == null ? InetUtil.getLocalAddress().getHostAddress() : ip, port, serviceName), serviceName, mbeanServer, classLoader);
		newInstance.bind(BroadcastEventNotifyMBean.BEAN_NAME, new BroadcastEventNotify(), BroadcastEventNotifyMBean.class);
		newInstance.bind(KernelServiceManageMBean.BEAN_NAME, new KernelServiceManage(), KernelServiceManageMBean.class);
		registChildService(newInstance);
		newInstance.start();
		return newInstance;
	}
	
	/**
	 * Returns quietly when no child has that name, so unbinding twice is harmless.
	 */
	final void unbindMBeanServer(String serviceName) {
		JMXDomainService service = getChildService(serviceName, JMXDomainService.class);
		if(service == null) 
			return; /* Already unbinded */
		service.stop();
		service.destroy();
	}
	
	public final String getIp() {
		return ip;
	}

	public final int getPort() {
		return port;
	}
}
