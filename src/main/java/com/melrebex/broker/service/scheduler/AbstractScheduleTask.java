package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

public abstract class AbstractScheduleTask extends AbstractTask {

	protected final Object lock = new Object();

	public void startTask() {
		// Starting an already activated timer throws, so startTask cannot be called twice without
		// endTask in between.
		if (timer.isActivated()) {
			// can't run for start task
			throw new RuntimeException(ResourceContext.getBundledMessage("execute.error"));
		}
		timer.activate();
	}

	public void endTask() {
		// A null timer means destroy() has already run, and ending silently returns. Otherwise the
		// timer must be active or this throws.
		if (timer == null) {
			// one time timer, can't stop
			return;
		}

		if (!timer.isActivated()) {
			// can't run for end task
			throw new RuntimeException(ResourceContext.getBundledMessage("execute.error"));
		}
		timer.deActivate();
	}

	/**
	 * one time scheduler의 경우 1회 수행 후 종료여부를 반환하나 일반 scheduler의 경우
	 * none timer 이면 true
	 */
	public boolean isFinishTask() {
		// 1. stopped
		// 2. one time
		if (timer == null) {
			// The timer is only null after destroy() or setTimer(null), and then the task counts
			// as finished.
			return true;
		}

		return false;
	}

	public void processError(Throwable thw) {
		CommonLogGW.error(ResourceContext.getBundledMessage("execute.error", getId()), thw);
	}

	@Override
	public void processSuccess() {
		CommonLogGW.info(ResourceContext.getBundledMessage("execute.success", getId()));
	}

	public void release() {
		// finally에 대해 후처리 메소드
	}

	protected boolean ready() {
		// Without a timer the task is not ready, so execute() logs a warning and skips
		// processMain.
		if(timer != null) return true;
		return false;
	}

	/**
	 * <p>
	 * task 객체가 더 이상 필요없을 경우 scheduler에 의해서 호출된다.
	 */
	public void destroy() {
		// clear service relation info here
		// 각 protocol 등 스케쥴에 등록되어 있는 타이머를 중지하고 모든 객체 reference를 clear 해야 한다.
		timer.stop();
		// Cleared after stop(), so ready() returns false and isFinishTask() returns true from now
		// on.
		timer = null;
		super.destroy();
	}

	protected final void registContainer() {
		// Registers this task with the container named by container-service-name.
		ScheduleContainerService service = ScheduleMasterService.getService().lookupContainer(containerServiceName);
		service.regist(this);
	}

	// implementation for attributes
	@MemberField(elementName = "timer", nullable = false)
	ITimer timer;
	
	/**
	 * one time is null timer
	 */
	public final ITimer getTimer() {
		return timer;
	}

	public final void setTimer(ITimer timer) {
		this.timer = timer;
	}

	@MemberField(elementName = "container-service-name", nullable = false)
	String containerServiceName = null;
}
