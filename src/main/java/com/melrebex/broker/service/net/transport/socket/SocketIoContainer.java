/*
 * Hands jobs to a thread pool found by the configured threadPoolId and keeps that pool after the
 * first successful lookup. When the pool cannot be found or a dispatch fails, the error goes to
 * ExceptionGW.filterMessage and nothing is thrown.
 */
package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.async.AsyncExecutorPool;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.pool.thread.ThreadPoolContextService;
import com.melrebex.broker.service.pool.thread.ThreadPoolServiceInf;

/**
 * kernel service running the socket services of one acceptor/processor on a thread pool
 */
public abstract class SocketIoContainer extends KernelServiceImpl {

	private ThreadPoolServiceInf pool = null;

	protected SocketIoContainer() {}

	/**
	 * runs the job on the thread pool named by threadPoolId
	 */
	public void dispatchJob(Object job) {
		// A failed lookup leaves the field null, so the next call tries the lookup again.
		if (pool == null) {
			pool = ThreadPoolContextService.getService().getChildService(threadPoolId, ThreadPoolServiceInf.class);
			if (pool == null) {
				ExceptionGW.filterMessage(327679, ResourceContext.getBundledMessage("cannot.find.thread.pool.service", threadPoolId));
				return;
			}
		}
		int result = pool.dispatch(job);
		// Result codes up to DISPATCH_SUCCESS_IN_QUEUE count as accepted. A larger code is
		// reported by its constant name and the job is not retried.
		if (result > AsyncExecutorPool.DISPATCH_SUCCESS_IN_QUEUE) {
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("dispatch.job.fail", String.valueOf(job),
					AsyncExecutorPool.DISPATCH_MAP.getConstantName(result)));
		}
	}

	/**
	 * Filled from the thread-pool-id element. It must name a child of the thread pool context
	 * service by the time dispatchJob first runs.
	 */
	@MemberField(elementName = "thread-pool-id")
	protected String threadPoolId = null;
}
