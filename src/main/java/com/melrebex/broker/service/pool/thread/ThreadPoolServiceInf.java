package com.melrebex.broker.service.pool.thread;

import com.melrebex.broker.async.AsyncExecutorPool;
import com.melrebex.broker.kernel.KernelService;

/**
 * <p>
 * AsyncRequest 및 AsyncNotify 등의 서비스 수행에 필요한 ExecutorPool 역할을 제공하는 모든 서브 서비스들이
 * 구현하여야 하는 interface
 */
public interface ThreadPoolServiceInf extends KernelService, AsyncExecutorPool {

	/**
	 * dispatch 하는 job type에 대해서 수행 가능한 runtime 클래스 형식인지 점검을 수행한다.<br>
	 * 최종 thread에서 수행될때 ClassCastException 발생시 문제를 차단하기 위함
	 */
	boolean isAcceptableClass(Class<?> clazz);

	/**
	 * 현재 대기중인 thread 정보를 반환한다.
	 */
	int getIdleThreads();

	/**
	 * 현재 thread pool에 생성되어 있는 핵심 thread들의 총 갯수를 반환한다. job을 수행하는 중이거나
	 * 대기중일때 모두 count를 세어 반환한다.
	 */
	int getThreads();
}
