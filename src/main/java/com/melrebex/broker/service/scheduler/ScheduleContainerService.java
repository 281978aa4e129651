/*
 * Runs a set of scheduled tasks from a background watcher that wakes about once a minute. Tasks
 * live in an IdentityStruct guarded by lock, and registTask and removeTask change it. monitor
 * loops while getStatus() returns 20, passing the current minute to check, which asks each task's
 * timer whether it is finished, suspended, active or due. Due tasks are marked in use and handed
 * to executorPool; finished ones are removed and destroyed. Subclasses map regist and remove onto
 * the protected helpers, and validation opens the pool and attaches the container to
 * ScheduleMasterService.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.async.ExecutorPool;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.IdentityStruct;

public abstract class ScheduleContainerService extends KernelServiceImpl {

	protected final IdentityStruct<ITask> struct;

	protected final Object lock = new Object();

	protected ScheduleContainerService() {
		this(false, null, null, null, null);
	}

	protected ScheduleContainerService(boolean permanent, String name,
			String desc, String word, String note) {
		super(permanent, name, desc, word, note);

		struct = new IdentityStruct<ITask>();
		// The watcher's only work is monitor; for each run it gives its thread a time-stamped name
		// and restores the old name in finally.
		taskWatcher = new ControledThread(true) {
			@Override
			protected void doStart() {
			}
			@Override
			protected void doStop() {
			}
			@Override
			protected void execute() throws Throwable {
				final String name = getName();
				try {
					setName(ResourceContext
							.getBundledMessage("runtime.thread.name", name,
									DateUtil.getCommonTime()));
					ScheduleContainerService.this.monitor();
				} finally {
					setName(name);
				}
			}
		};
		taskWatcher.setDeamon(true);
		taskWatcher.setTransaction(false);
	}

	private final ControledThread taskWatcher;

	@Override
	protected void doStart() throws Throwable {
		taskWatcher.setName(new StringBuilder("TaskWatcher:").append(
				getServiceName()).toString());
		// The watcher is started from a runnable passed to AsyncExecService rather than on the
		// caller's thread.
		final Runnable asyncRunnable = new Runnable() {
			@Override
			public void run() {
				taskWatcher.start();
			}
		};
		AsyncExecService.getService().execAsync(asyncRunnable);
		super.doStart();
	}

	@Override
	protected void doStop() throws Throwable {
		// monitor sleeps through Reflector.delay on this same lock object, and the notifyAll cuts
		// that sleep short once the watcher has been stopped.
		taskWatcher.stop();

		synchronized (lock) {
			lock.notifyAll();
		}

		super.doStop();
	}

	protected boolean isDefaultService() {
		return false;
	}

	public abstract void regist(ITask task);

	public abstract void remove(String taskId);

	/**
	 * IDでタスクの検索
	 * 
	 * @param id
	 *            検索対象のタスクID
	 * @return 検索されたITaskインスタンス、見つからない場合はnull
	 */
	public final ITask searchTask(String id) {
		synchronized (lock) {
			return struct.search(id);
		}
	}

	/**
	 * タスクの追加
	 * 
	 * @param task
	 *            追加タスク
	 */
	protected final void registTask(ITask task) {
		synchronized (lock) {
			struct.regist(task);
			// Wakes monitor through the same lock, as doStop does.
			lock.notifyAll();
		}
	}

	/**
	 * タスクの削除
	 * 
	 * @param id
	 *            削除対象のタスクID
	 */
	protected final void removeTask(String id) {
		ITask task = null;
		synchronized (lock) {
			// Removal happens under the lock, but destroy runs after the lock is released, so
			// searches and registrations are not held up by it.
			task = struct.remove(id);
			if (task == null)
				return;
		}

		// The task is destroyed only when its own id equals the requested one; otherwise the
		// mismatch is reported through ExceptionGW and the task is not destroyed.
		if (task.getId().equals(id)) {
			task.destroy();
			return;
		} else {
			ExceptionGW.filterMessage(131071, ResourceContext
					.getBundledMessage("cannot.find.target.task",
							task.getId(), id));
		}
	}

	/**
	 * タスクリストを取得する
	 * 
	 * @return タスクリスト
	 */
	public final ITask[] getTaskList() {
		// Passing a zero-length array makes toArray allocate one of the right size, so the shared
		// empty array is never filled.
		return struct.getList().toArray(BLANK_TASK_ARRAY);
	}

	private static final ITask[] BLANK_TASK_ARRAY = new ITask[0];

	/**
	 * 指定時間によってタスクのチェック
	 * 
	 * @param _current
	 *            システムタイム(負数の場合は現在分)
	 * @throws Exception
	 */
	private void check(long _current) throws Exception {
		// A negative argument means now, cut down to the minute; monitor always passes a minute it
		// has already cut down.
		final long current = _current < 0 ? DateUtil.currentMinite(System
				.currentTimeMillis()) : _current;

		if (DebugEchoEvent.isEnable())
			DebugEchoEvent.fire("monitor.check.start");

		// The loop runs over an array copy, so removeTask can change struct during it; a failure
		// in one task is logged and the other tasks are still checked.
		ITask[] tasks = struct.getList().toArray(BLANK_TASK_ARRAY);
		for (int i = 0, length = tasks.length; i < length; i++) {
			try {
				ITask task = tasks[i];
				// タスクの実行可否判定(実行を終了かつアプリケーション監視から除去すべきと戻る)
				if (executeCheck(task, current)) {
					CommonLogGW.info(ResourceContext.getBundledMessage(
							"monitor.check.task.end.reject", task.getDesc()));
					removeTask(task.getId());
				}
			} catch (Throwable thw) {
				CommonLogGW.error("task.monitor.error", thw);
			}
		}
	}

	/**
	 * タスクの実行判定
	 * 
	 * @param task
	 *            実行判定タスク
	 * @param current
	 *            現在時刻(msec)
	 * @return true:アプリケーション監視を除去すべき false:存続すべき
	 */
	private final boolean executeCheck(ITask task, long current) {
		// 実行中の場合は、イベント発行を行わない
		if (task.isAssignTask())
			return false;

		// タイマー取得
		ITimer timer = task.getTimer();
		
		// 終了判定
		if (task.isFinishTask() || timer.isStopped(current)
				|| timer.isFinish(current)) {
			// Only this branch returns true, which makes check remove and destroy the task.
			return true;

			// 一時停止チェック
		} else if (timer.isSuspend()) {
			if (DebugEchoEvent.isEnable())
				DebugEchoEvent.fire(ResourceContext.getBundledMessage(
						"suspended.task.skip", task.getDesc()));

			// 活性化チェック
		} else if (timer.isActivated()) {
			if (DebugEchoEvent.isEnable())
				DebugEchoEvent.fire(ResourceContext.getBundledMessage(
						"working.task.skip", task.getDesc()));

			// 時間にOKの場合のみイベント発行
		} else if (timer.isOnTime(current)) {
			// 多重化防止(実行中)
			task.assignInvoke();
			// The task is marked in use before dispatch, so later checks skip it while it runs.
			// Statuses 0, 1 and 2 count as accepted and commit the timer at this minute; any other
			// status clears the mark so the task can be tried again next minute.
			int status = executorPool.dispatch(task);
			switch (status) {
			case 0:
			case 1:
			case 2:
				timer.commit(current);
				CommonLogGW.info(ResourceContext.getBundledMessage(
						"schedule.task.dispatch.success", String.valueOf(task)));
				break;
			default:
				task.releaseInvoke();
				CommonLogGW.info(ResourceContext.getBundledMessage(
						"schedule.task.dispatch.fail", String.valueOf(task),
						String.valueOf(status)));
				break;
			}
		}
		return false;
	}

	/**
	 * This required pool receives every due task that executeCheck dispatches.
	 */
	@MemberField(elementName = "executor-pool", nullable = false)
	ExecutorPool executorPool = null;

	/**
	 * 実行スレッドメインのプロセス
	 */
	private final void monitor() {
		long current = System.currentTimeMillis();
		long next = -1;

		// Each pass checks at a minute boundary and then sleeps until the next one; for example, a
		// pass that ends at 10:15:42.300 gets next as 10:16:00.000 and delays 17700 ms.
		while (getStatus() == 20) {
			current = System.currentTimeMillis();
			// チャタリング防止のために、現在分を設定する
			long curmin = DateUtil.currentMinite(current);

			if (DebugEchoEvent.isEnable())
				DebugEchoEvent.fire(ResourceContext.getBundledMessage(
						"time.check", DateUtil.getFormatDate(
								DateUtil.full_time, current), DateUtil
								.getFormatDate(DateUtil.full_time, curmin)));

			try {
				// check gets curmin rather than the raw time, so every task in one pass is
				// compared against the same minute value.
				check(curmin);
			} catch (Throwable e) {
				CommonLogGW.error("task.monitor.error", e);
			}
			current = System.currentTimeMillis();
			// 次の分の開始を次の監視にする
			next = DateUtil.nextMinite(current);

			if (DebugEchoEvent.isEnable())
				DebugEchoEvent.fire(ResourceContext.getBundledMessage(
						"sleep.time.check", DateUtil.getFormatDate(
								DateUtil.full_time, current), DateUtil
								.getFormatDate(DateUtil.full_time, next),
						String.valueOf((next - current))));

			Reflector.delay(lock, next - current);
		}
	}

	@ValidationMethod
	private final void validateScheduleContainerService() {
		// Names the pool after this service, opens it, and then registers this container as a
		// child of the master service.
		executorPool.setName(this.getServiceName());
		executorPool.open();

		ScheduleMasterService.getService().registChildService(this);
	}

}
