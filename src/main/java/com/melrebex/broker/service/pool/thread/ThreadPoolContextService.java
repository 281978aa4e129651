/*
 * Holds one lazily created master service that groups thread pool services, which register
 * themselves with it as children. Only ThreadPoolServiceInf types are listed as allowed child
 * types.
 */
package com.melrebex.broker.service.pool.thread;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

/**
 * <p>
 * 프레임워크에 등록된 모든 ThreadPool 서비스 목록을 관리한다.
 */
public final class ThreadPoolContextService extends AbstractMasterKernelService {

	public static final String SERVICE_NAME = "thread-pool";

	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] {
		ThreadPoolServiceInf.class };

	private static ThreadPoolContextService service = null;

	/**
	 * Synchronized, so concurrent first callers still create a single instance, and every later
	 * call returns the cached one.
	 */
	public static final synchronized ThreadPoolContextService getService() {
		if (service == null) {
			service = new ThreadPoolContextService();
		}
		return service;
	}

	private ThreadPoolContextService() {
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("thread.pool.master.service.desc"), SERVICE_CHILD_TYPES);
	}
}
