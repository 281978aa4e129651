package com.melrebex.broker.service.pool.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.async.ExecutorPool;
import com.melrebex.broker.async.ExecutorPoolEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.kernel.KernelServiceImpl;

/**
 * <p>
 * for default common thread pool model implements
 */
public final class BridgeThreadPoolService extends KernelServiceImpl implements ThreadPoolServiceInf {
	final BroadcastEventListener listener = new ExecutorPoolEvent.Listener(false) {
		protected void fire(ExecutorPoolEvent evt) {
			ExecutorPool ref = evt.getService();
			// Pool events from other services arrive through the same broker and are ignored here.
			if (ref == null || ref != pool) {
				return;
			}

			switch (evt.getType()) {
			default:
			}
		}
	};

	/**
	 * Order matters: STARTING is broadcast first, and STARTED only after the pool opens. If open()
	 * throws, listeners see STARTING without STARTED.
	 */
	protected void doStart() throws Throwable {
		ThreadServiceEvent.fire(ThreadServiceEvent.TYPE_SEVICE_STARTING, this);

		// for event listener registration
		BroadcastEventBroker.getInstance().registMessageListener(listener);

		super.doStart();

		// The pool name is set again from the service name at start, so it matches even if the
		// service name changed after validation.
		pool.setName(getServiceName());
		pool.open();

		ThreadServiceEvent.fire(ThreadServiceEvent.TYPE_SEVICE_STARTED, this);
	}

	protected void doStop() throws Throwable {
		// Shutdown runs in reverse order of start: the pool closes before the listener is removed
		// and before the base service stops.
		pool.close();

		// for event listener
		BroadcastEventBroker.getInstance().removeMessageListener(listener);

		super.doStop();
	}

	public void execute(Runnable command) {
		// The result code from dispatch is discarded here.
		dispatch(command);
	}

	/**
	 * check service status for dispatch job
	 */
	public final int dispatch(Object job) {
		// Only status 20 forwards the job to the pool. Any other status returns 5 and the job is
		// not queued.
		switch (getStatus()) {
		case 20:
			return pool.dispatch(job);
		default:
			return 5;
		}
	}

	/**
	 * is available job class type
	 */
	public boolean isAcceptableClass(Class<?> clazz) {
		return pool.isAcceptableType(clazz);
	}

	/**
	 * 현재 대기중인 thread 정보를 반환한다.
	 */
	public int getIdleThreads() {
		return pool.getIdleThreads();
	}

	/**
	 * 현재 thread pool에 생성되어 있는 핵심 thread들의 총 갯수를 반환한다. job을 수행하는 중이거나
	 * 대기중일때 모두 count를 세어 반환한다.
	 */
	public int getThreads() {
		return pool.getThreads();
	}

	@ValidationMethod
	private final void validateAbstractThreadPoolService() {
		pool.setName(getServiceName());
		// Validation registers this service as a child of the "thread-pool" context singleton.
		ThreadPoolContextService.getService().registChildService(this);
	}

	// attributes
	@MemberField(elementName = "executor-pool", nullable = false)
	private ExecutorPool pool = null;
}
