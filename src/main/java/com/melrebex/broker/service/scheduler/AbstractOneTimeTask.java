package com.melrebex.broker.service.scheduler;

/**
 * <p>
 * 1회에 한하여 즉시 수행되어야 하는 작업들을 위한 one time schedule task
 */

public abstract class AbstractOneTimeTask extends AbstractTask {

	/**
	 * One timer instance is shared by every one-time task, and setTimer refuses to replace it.
	 */
	protected static final ITimer timer = new OneTimeTimer();

	public void startTask() {
		// non provide
	}

	public void endTask() {
		// non provide
	}

	protected boolean ready() {
		return true;
	}

	/**
	 * Always finished, so the task is treated as a single run.
	 */
	public boolean isFinishTask() {
		return true;
	}

	public ITimer getTimer() {
		return timer;
	}

	public void setTimer(ITimer timer) {
		throw new RuntimeException("one time task is not assignable for timer instance");
	}
}
