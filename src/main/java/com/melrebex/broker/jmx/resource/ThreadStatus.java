/*
 * Takes a snapshot of every live thread reported by a ThreadMXBean, wraps each in a
 * ThreadTraceInfo and stores the list under KEY_CURRENT_LIST, ordered by ThreadTraceInfo.TIME.
 * When the bean reports monitor deadlocks, a second list of just those threads, with full stacks,
 * is stored under KEY_DEADLOCK_LIST; otherwise that key is never set.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;

public final class ThreadStatus extends AttrBaseModel {

	private static final long serialVersionUID = 4166021044478217727L;

	public static final String KEY_DEADLOCK_LIST = "KEY_DEADLOCK_LIST";
	public static final String KEY_CURRENT_LIST = "KEY_CURRENT_LIST";

	public ThreadStatus(ThreadMXBean tmbean, boolean timeSupport) {
		long[] tids = tmbean.getAllThreadIds();
		// getThreadInfo without a depth argument returns entries with no stack frames, so entries
		// in the current list carry no STACK_TRACE attribute.
		ThreadInfo[] tinfos = tmbean.getThreadInfo(tids);

		ArrayList<ThreadTraceInfo> list = new ArrayList<ThreadTraceInfo>();

		for (ThreadInfo info : tinfos) {
			// threads that ended after the id snapshot have no info
			if (info == null) continue;
			ThreadTraceInfo trInfo = new ThreadTraceInfo(tmbean, info, timeSupport);
			list.add(trInfo);
		}
		// TIME puts larger CPU_TIME first; when timeSupport is false, CPU_TIME is never set on any
		// entry.
		Collections.sort(list, ThreadTraceInfo.TIME);

		this.setAttribute(KEY_CURRENT_LIST, list);

		long[] deadlockIds = tmbean.findMonitorDeadlockedThreads();
		// findMonitorDeadlockedThreads returns null when no thread is deadlocked, so the
		// constructor ends here with only the current list stored.
		if (deadlockIds == null) return;

		// DeadLock Thread Snapshot
		ThreadInfo[] deadlockInfos = tmbean.getThreadInfo(deadlockIds, Integer.MAX_VALUE);
		ArrayList<ThreadTraceInfo> deadlockList = new ArrayList<ThreadTraceInfo>();
		// These infos were requested with Integer.MAX_VALUE depth, so each deadlock entry keeps
		// its whole stack trace.
		for (ThreadInfo info : deadlockInfos) {
			ThreadTraceInfo trInfo = new ThreadTraceInfo(tmbean, info, timeSupport);
			deadlockList.add(trInfo);
		}
		this.setAttribute(KEY_DEADLOCK_LIST, deadlockList);
	}
	
}
