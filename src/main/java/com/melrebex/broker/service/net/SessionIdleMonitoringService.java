/*
 * Singleton resource monitor for idle sessions. Its static initializer registers the instance with
 * ResourceMonitoringMasterService and starts it, so monitoring begins when the class is first
 * initialized, for example by the first getService call.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.resource.ResourceMonitoringMasterService;
import com.melrebex.broker.service.resource.ResourceMonitoringService;

/**
 * 세션이 유휴 상태인 경우를 모니터링 하여 session close하기 위한 서비스
 */
public final class SessionIdleMonitoringService extends ResourceMonitoringService {
	public static final String SERVICE_NAME = "idleSessionMonitoring";
	/**
	 * Must appear before the static block, which uses it; Java runs static initializers in textual
	 * order.
	 */
	private static final SessionIdleMonitoringService service = new SessionIdleMonitoringService();
	
	static {
		//ResourceMonitoringMasterService에 ResourceMonitoringService를 등록 시킴
		ResourceMonitoringMasterService.getService().registChildService(service);

		//staring monitoring
		service.start();
	}

	public static final SessionIdleMonitoringService getService() {
		return service;
	}

	private SessionIdleMonitoringService() {
		super(true, SERVICE_NAME, 
				ResourceContext.getBundledMessage("session.idle.monitoring.service.desc"),
				"session-monitor",
				ResourceContext.getBundledMessage("session.idle.monitoring.service.note"), true);
	}
}
