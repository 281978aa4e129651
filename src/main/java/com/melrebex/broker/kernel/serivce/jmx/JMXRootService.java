/*
 * Singleton JMX master service that maps public names to JMXDomainService instances, starting with
 * the loopback domain. Activating a binder finds or creates a JMXRegistryService child for its IP
 * and port, has it bind a new domain service, and stores that service under the public name.
 * Deactivating a binder unbinds it from its registry. A broadcast listener drops a domain service
 * from the map on a kernel service event of type 50.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.jmx.JMXServiceConstant;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.jmx.LocalMBeanServerContext;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceEvent;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

import java.lang.management.ManagementFactory;
import java.rmi.registry.Registry;
import java.util.List;

import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

public final class JMXRootService extends AbstractMasterKernelService implements JMXServiceConstant {
	public static final String SERVICE_NAME = "jmx";
	
	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService> SERVICE_CHILD_TYPES[] = new Class[] {
		JMXService.class
	};
	
	private static final JMXRootService service = new JMXRootService();
	public static JMXRootService getService() {
		return service;
	}
	
	/**
	 * Field initializers run before this body, so listener and map are already non-null. The
	 * listener is registered and LocalMBeanServerContext is initialized before the loopback entry
	 * is added.
	 */
	private JMXRootService() {
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("jmx.master.service.desc"), SERVICE_CHILD_TYPES);
		
		/* Interest service event */
		BroadcastEventBroker.getInstance().registMessageListener(listener);
		
		/* Context initialize */
		LocalMBeanServerContext.getContext();
		
		map.put("~local~mbean~", JMXDomainService.DEFAULT_LOOPBACK_SERVICE);
	}

	@SuppressWarnings("unchecked")
	public final <T> T createLocalProxyInstance(String domainServiceName, ObjectName targetObject, Class<T> targetInterface) {
		Object newProxyInstance = MBeanServerInvocationHandler.newProxyInstance(lookupJMXDomainService(domainServiceName).getMbeanServer(), targetObject, targetInterface, false);
		if(newProxyInstance == null) {
			/* Object is not found */
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.mbean", domainServiceName, String.valueOf(targetObject)));
			return null;
		}
		
		T t = targetInterface.isInstance(newProxyInstance) ? (T)newProxyInstance : null;
		if(t == null) {
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("mbean.type.is.different", domainServiceName, String.valueOf(targetObject), targetInterface.getName(), newProxyInstance.getClass().getName()));
		}
		return t;
	}
	
	/**
	 * A null or empty name maps to the loopback key, and an unknown name returns null.
	 */
	public final JMXDomainService lookupJMXDomainService(String domainServiceName) {
		if(domainServiceName == null || domainServiceName.length() == 0) 
			domainServiceName = "~local~mbean~";
		
		return map.get(domainServiceName);
	}
	
	/* MBean server service repository */
	private final ArrayMap<String, JMXDomainService> map = new ArrayMap<String, JMXDomainService>();
	
	/* If service destroyed, the destroyed service shall be removed from this repository */
	private final BroadcastEventListenerAdapter<KernelServiceEvent> listener = new KernelServiceEvent.Listener() {
		@Override
		protected void fire(KernelServiceEvent message) {
			switch (message.getType()) {
			case 50:
				KernelService ks = message.getService();
				if(ks instanceof JMXDomainService) {
					String name = ((JMXDomainService)ks).getPublicName();
					synchronized (map) {
						JMXDomainService removed = map.remove(name);
						if(removed == null) {
							CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.find.destroyed.domain.service", name));
						}
					}
				}
				break;
			}
		}
	};
		
	/* Service generation delegator */
	public final void bind(String publicName, ObjectName targetObjectName, Object mbeanImpl, Class<?> mxBeanInf) throws Exception {
		// A null or empty publicName binds into the loopback domain. An unknown name is reported
		// through ExceptionGW, and nothing is bound if that call returns.
		JMXDomainService service = lookupJMXDomainService(publicName);
		if(service == null) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.find.target.jmx.domain.service", publicName));
			return;
		}
		
		service.bind(targetObjectName, mbeanImpl, mxBeanInf);
	}
	
	/* Find exists specific registry service, or create and start a new one */
	final JMXRegistryService createOrFindRegistryService(String ip, int port) throws Exception {
		// Scans the children for a JMXRegistryService matching IP and port. Only when none matches
		// is an existing registry looked up through JMXUtil and a new service registered and
		// started. A null lookup result makes the new service create its own registry at start.
		List<JMXService> service_list = getChildServices();
		for (JMXService service : service_list) {
			if(!(service instanceof JMXRegistryService))
				continue;
			
			JMXRegistryService jmx = (JMXRegistryService)service;
			if(jmx.isMatchedRegistry(ip, port)) 
				return jmx;
		}
		
		Registry checkRegistryList = JMXUtil.checkRegistryList(ip, port);
		
		JMXRegistryService jmxRegistryService = new JMXRegistryService(checkRegistryList, ip, port);
		registChildService(jmxRegistryService);
		jmxRegistryService.start();
		return jmxRegistryService;
	}
	
	/* Find exists specific registry service */
	final JMXRegistryService findRegistryService(String ip, int port) throws Exception {
		// Same scan as createOrFindRegistryService, but returns null instead of creating anything.
		List<JMXService> service_list = getChildServices();
		for (JMXService service : service_list) {
			if(!(service instanceof JMXRegistryService))
				continue;
			
			JMXRegistryService jmx = (JMXRegistryService)service;
			if(jmx.isMatchedRegistry(ip, port)) 
				return jmx;
		}
		
		return null;
	}

	/**
	 * The order is: public-name duplicate check, registry find-or-create, service-name conflict
	 * check, bind, then map insert. With attachPlatformMBean the domain shares the platform MBean
	 * server; otherwise a fresh MBeanServer is created.
	 */
	final void activateJMXDomainBinder(JMXDomainBinder binder) throws Throwable {
		synchronized (map) {
			if(map.containsKey(binder.publicName)) {
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.bind.duplicate.name", binder.publicName));
			}
		}
		
		/* Find exists JMX Domain service related with the specific registry */
		JMXRegistryService registryService = createOrFindRegistryService(binder.serviceIp, binder.servicePort);
		
		/* 	Conflict check */
		JMXDomainService child = registryService.getChildService(binder.serviceName, JMXDomainService.class);
		// A service name already bound on this registry is only warned about, and the binder's
		// public name is not added to the map.
		if(child != null) {
			CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.bind.duplicate.service.name", child.toString()));
			return;
		}
		
		/* Bind into JMX Domain service */
		JMXDomainService domainService = registryService.bindMBeanServer(binder.publicName, binder.serviceName, binder.attachPlatformMBean ? ManagementFactory.getPlatformMBeanServer() : MBeanServerFactory.createMBeanServer(), JMXDomainBinder.class.getClassLoader());
		
		// The entry is added only after bindMBeanServer has registered and started the domain
		// service.
		synchronized (map) {
			map.put(binder.publicName, domainService);
		}
	}
	
	/**
	 * Returns quietly when no registry service matches. The map entry is not touched here.
	 */
	final void deactivateJMXDomainBinder(JMXDomainBinder binder) throws Throwable {
		/* Find exists JMX Domain service related with the specific registry */
		JMXRegistryService registryService = findRegistryService(binder.serviceIp, binder.servicePort);
		if(registryService == null)
			return;
		
		registryService.unbindMBeanServer(binder.serviceName);	
	}
}
