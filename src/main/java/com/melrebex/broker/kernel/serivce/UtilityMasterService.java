/*
 * Lazily created parent service for utility services. It lists UtilityService as its only child
 * type and starts as soon as it is registered. The instance is built on the first getService call
 * and reused afterwards.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.lang.ResourceContext;

public final class UtilityMasterService extends KernelServiceImpl {
	public static final String SERVICE_NAME = "util";
	
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = (Class<? extends KernelService>[])(new Class<?>[] { 
			UtilityService.class
	});
	
	private static UtilityMasterService service = null;
	
	/**
	 * 해당 객체의 instance를 생성후 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static final UtilityMasterService getService(){
		if(service == null) service = new UtilityMasterService();
		return service;
	}
	
	private UtilityMasterService() {
		// Passes empty strings for keyword and note, where the event-listening services supply
		// both.
		super(true, SERVICE_NAME, ResourceContext.getBundledMessage("utility.master.service.desc"), "", "");
		setChildTypes(SERVICE_CHILD_TYPES);
		setStartOnRegist(true);
	}
}
