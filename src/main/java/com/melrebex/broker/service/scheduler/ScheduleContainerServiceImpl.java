/*
 * Provides a single instance, created when the class loads and returned by getService; regist and
 * remove go straight to the base class's locked registTask and removeTask.
 */
package com.melrebex.broker.service.scheduler;

public final class ScheduleContainerServiceImpl extends
		ScheduleContainerService {

	private static final ScheduleContainerService service = new ScheduleContainerServiceImpl();

	public static final ScheduleContainerService getService() {
		return service;
	}

	@Override
	public void regist(ITask task) {
		registTask(task);
	}

	@Override
	public void remove(String taskId) {
		removeTask(taskId);
	}
}
