/*
 * Runs one dispatched ITask on a pool thread. For timer type 0 it loops: it waits in one-minute
 * steps while suspended, returns when stopped, and otherwise commits the time, executes, then
 * sleeps for getNextTime until that value is zero or less. Types 1 and 2 execute once. In every
 * case the finally block clears the in-use mark set by the container's executeCheck and ends the
 * task, so the container can dispatch it again.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.UniqueKey;

public final class TaskInvoker extends ExecutorPoolInvoker<ITask> {
	/**
	 * Package-private, so only classes in this package, such as ScheduleMasterService, create it.
	 */
	TaskInvoker() {
		super(ITask.class);
	}

	@Override
	public final void invoke(ITask task) {
		final Thread thread = Thread.currentThread();
		final String currentName = thread.getName();
		try {
			// 実行開始(状態セット)
			task.startTask();

			ITimer timer = task.getTimer();
			switch (timer.getType()) {
			// 周期実行用
			case 0:
				for (;;) {
					if (timer.isSuspend()) {
						CommonLogGW.info(ResourceContext.getBundledMessage(
								"task.wait.suspend", task.getDesc()));
						// 1分毎再開チェック
						Reflector.delay(timer, 60000L);
					} else {
						// イベント処理で強制終了指示が出ているかチェック
						if (timer.isStopped(System.currentTimeMillis())) {
							CommonLogGW.info(ResourceContext.getBundledMessage(
									"task.stopped", task.getDesc()));
							// Returning here still runs the outer finally, so the task is released
							// and ended.
							return;
						}

						// 実行時間コミット
						timer.commit(System.currentTimeMillis());
						try {
							thread.setName(ResourceContext.getBundledMessage(
									"task.worker", task.getName(), UniqueKey
											.getUniqueKey()));
							if (DebugEchoEvent.isEnable())
								DebugEchoEvent
										.fire(ResourceContext.getBundledMessage(
												"task.invoke.start", task
														.getName()));
							// 本体実行
							task.execute();
							if (DebugEchoEvent.isEnable())
								DebugEchoEvent
										.fire(ResourceContext.getBundledMessage(
												"task.invoke.finish", task
														.getName()));
						} finally {
							// The thread name shows the task only while execute runs and is
							// restored even if execute throws.
							thread.setName(currentName);
						}

						// 一周終了判定
						long sleep = timer.getNextTime();
						if (sleep <= 0L) {
							if (DebugEchoEvent.isEnable())
								DebugEchoEvent
										.fire(ResourceContext.getBundledMessage(
												"execute.main.success", task
														.getName()));
							break;
						}
						Reflector.delay(timer, sleep);
					}
				}
				break;
			// 一回なげ専用
			case 1:
			case 2:
				task.execute();
				break;
			default:
				throw new RuntimeException(ResourceContext.getBundledMessage(
						"unregist.timer.type", timer.toString()));
			}
		} catch (Throwable thw) {
			// Errors, including an unknown timer type, are logged rather than rethrown, and the
			// finally block still runs.
			CommonLogGW.error(ResourceContext.getBundledMessage(
					"execute.main.error", task.getName()), thw);
			return;
		} finally {
			// 実行終了(各種コンテキスト対処含む)
			task.releaseInvoke();
			task.endTask();

			// スレッドのデフォルト名回復
			thread.setName(currentName);
		}
	}

	@Override
	protected final String getDescription(ITask job) {
		return String.valueOf(job);
	}

}
