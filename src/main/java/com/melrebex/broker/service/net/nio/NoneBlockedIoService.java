package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.NetChildService;
import com.melrebex.broker.service.net.NetMasterService;

/**
 * None Blocking 하부 프레임워크
 *
 */
public final class NoneBlockedIoService extends AbstractMasterKernelService
										implements NetChildService
{
	/** 서비스 ID */
	public static final String									SERVICE_NAME		= "non-blocked-io";
	/** Child 서비스 지정 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService>[]		SERVICE_CHILD_TYPES	= new Class[] {
		NoneBlockedIoChildService.class
	};

	/**
	 * Lazily created singleton, read and written only inside the synchronized getService.
	 */
	private static NoneBlockedIoService					service					= null;
	
	/**
	 * 서비스 반환
	 * @return 서비스
	 */
	public static final synchronized NoneBlockedIoService getService()
	{
		// the invoker is registered once, together with the first creation
		if (service == null)
		{
			// If the constructor throws, service stays null, and the next call registers another
			// invoker.
			ExecutorPoolInvoker.registInvoker(new SelectableChannelInvoker());
			service								= new NoneBlockedIoService();
		}
		return service;
	}
	
	/**
	 * Service ID를 지정하여 서비스 instance를 생성한다.
	 */
	private NoneBlockedIoService()
	{
		// Uses NetMasterService as the parent and declares NoneBlockedIoChildService as the only
		// child type.
		super(NetMasterService.getService(), SERVICE_NAME
				, ResourceContext.getBundledMessage("net.nio.master.service.desc")
				, SERVICE_CHILD_TYPES);
	}


}
