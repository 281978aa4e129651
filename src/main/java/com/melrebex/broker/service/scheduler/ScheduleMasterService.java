/*
 * Top-level scheduling service named "schedule", whose children are ScheduleContainerService
 * instances. It is created lazily as a single instance, and the first getService call also
 * registers a TaskInvoker with ExecutorPoolInvoker for ITask jobs. The lookup methods find a
 * container by name and then a task by id, returning null at either step when nothing matches.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

import java.util.List;

public final class ScheduleMasterService extends AbstractMasterKernelService {
	private static final boolean INNER_DEBUG = false;

	public static final String SERVICE_NAME = "schedule";

	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] { ScheduleContainerService.class };

	private static ScheduleMasterService service = null;

	/**
	 * Synchronized so that only one instance is created and the TaskInvoker is registered exactly
	 * once.
	 */
	public static final synchronized ScheduleMasterService getService() {
		if (service == null) {
			service = new ScheduleMasterService();
			// タスク呼び出しインボーカ登録
			ExecutorPoolInvoker.registInvoker(new TaskInvoker());
		}
		return service;
	}

	private ScheduleMasterService() {
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("schedule.master.service.desc"), SERVICE_CHILD_TYPES);
	}

	/**
	 * マスタータイマーサービスが所持する子スケジュールコンテナをリストアップする
	 * 
	 * @param list
	 *            コンテナ出力リスト
	 */
	public final void enumerateContainerServiceName(
			List<ScheduleContainerService> list) {
		// Only children that are ScheduleContainerService instances are added, and the caller's
		// list is not cleared first.
		List children = getChildServices();
		for (int i = 0, length = children.size(); i < length; i++) {
			Object obj = children.get(i);
			if (obj instanceof ScheduleContainerService) {
				list.add((ScheduleContainerService) obj);
			}
		}
	}

	/**
	 * ScheduleContainerServiceを取得する
	 * 
	 * @param containerName
	 *            コンテナ名称
	 * @return ScheduleContainerService
	 */
	public final ScheduleContainerService lookupContainer(String containerName){
		ScheduleContainerService container = (ScheduleContainerService) getChildService(containerName);
		if (container == null)
			return null;
		else
			return container;
	}

	/**
	 * コンテナから所定のタスクを取得する
	 * 
	 * @param containerName
	 *            コンテナ名称
	 * @param taskId
	 *            タスクID
	 * @return ITask
	 */
	public final ITask lookupTask(String containerName,
			String taskId){
		// Returns null when no container has that name; otherwise it returns the container's
		// locked searchTask result.
		ScheduleContainerService container = lookupContainer(containerName);
		if (container == null)
			return null;
		else
			return container.searchTask(taskId);
	}
}
