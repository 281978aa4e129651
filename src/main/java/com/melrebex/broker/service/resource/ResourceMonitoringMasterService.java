/*
 * Routes monitor targets to resource monitoring child services, falling back to a built-in default
 * service. The first getService call builds the default service and the master, starts the master,
 * registers the default as its child and then starts the default. Registration and removal look up
 * a child by short name and use the default when the name is null or matches no child.
 */
package com.melrebex.broker.service.resource;

import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.kernel.serivce.UtilityService;
import com.melrebex.broker.lang.ResourceContext;

/**
 * <p>
 * 시스템을 구동하는 쓰레드를 포함하여 각종 시스템이 사용하고 있는 자원들에 대한 monitoring을 수행한다.
 */
public final class ResourceMonitoringMasterService extends AbstractMasterKernelService implements UtilityService {

	public static final String SERVICE_NAME = "resource";

	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] {
		ResourceMonitoringService.class };

	private static ResourceMonitoringMasterService service = null;

	//default 등록 서비스 instance
	final ResourceMonitoringService defaultService;

	public static final ResourceMonitoringMasterService getService() {
		if (service == null) {
			// An anonymous subclass is needed because ResourceMonitoringService is abstract. Its
			// constructor turns start-on-register off, hence the explicit start below.
			ResourceMonitoringService defaultService = new ResourceMonitoringService(true, "internalMonitor",
				ResourceContext.getBundledMessage("internal.resource.monitor.service.desc"), 
				"resource-moitor", 
				ResourceContext.getBundledMessage("internal.resource.monitor.service.note"), true) {};
			
			service = new ResourceMonitoringMasterService(defaultService);
			
			service.start();
			service.registChildService(defaultService);
			
			defaultService.start();
		}
		return service;
	}

	private ResourceMonitoringMasterService(ResourceMonitoringService defaultService) {
		// The parent is the system utility service, unlike the thread pool master, which passes
		// null.
		super(KernelServiceContext.getServiceContext().getSystemUtilityService(), SERVICE_NAME,
			ResourceContext.getBundledMessage("resource.monitoring.master.service.desc"), null, null,
			SERVICE_CHILD_TYPES, false);

		this.defaultService = defaultService;
	}

	public final void regist(MonitorTarget resource) {
		regist(null, resource);
	}

	public final void regist(String serviceShortName, MonitorTarget resource) {
		lookup(serviceShortName).add(resource);
	}

	public final void remove(MonitorTarget resource) {
		remove(null, resource);
	}

	public final void remove(String serviceShortName, MonitorTarget resource) {
		lookup(serviceShortName).remove(resource);
	}

	/**
	 * A null name goes straight to the default, and an unknown name also falls back to the default
	 * instead of yielding null.
	 */
	private final ResourceMonitoringService lookup(String serviceShortName) {
		if (serviceShortName == null) {
			return defaultService;
		}
		ResourceMonitoringService service = (ResourceMonitoringService) getChildService(serviceShortName);
		return (service == null ? defaultService : service);
	}
}
