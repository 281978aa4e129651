/*
 * Wraps one ThreadMXBean and queries it lazily. Each getter calls the bean at most once per
 * instance and caches the result in a field. The info getters first resolve their id arrays, so
 * getAllThreadInfos also fills allThreadIds. The count methods just measure those arrays. Close
 * finalizes only the info lists that were actually fetched.
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

/**
 * 쓰레드 요약 클래스
 * <p>
 * 쓰레드 id와 쓰레드 정보는 처음 요청 시 조회하여 보관한다.
 */
public final class JMXThreadSummary implements Closeable {

	/**
	 * default value
	 */
	private static final long[] BLANK_IDS = new long[0];

	/**
	 * ThreadMXBean
	 */
	final ThreadMXBean tmbean;

	/**
	 * ThreadID
	 */
	long[] allThreadIds = null;

	/**
	 * DeadLock Thread ids.
	 */
	long[] deadlockThreadIds = null;

	/**
	 * All thread informations
	 */
	List<ThreadInfoAdapter> allThreadInfos = null;

	/**
	 * deadlock thread infos
	 */
	List<ThreadInfoAdapter> deadlockThreadInfos = null;

	/**
	 * 00.
	 */
	public JMXThreadSummary(ThreadMXBean bean) {
		this.tmbean = bean;
	}

	/**
	 * 00-01.ThreadMXBean반환
	 */
	public final ThreadMXBean getTmbean() {
		return tmbean;
	}

	/**
	 * 01. 쓰레드 id반환
	 */
	public final long[] getAllThreadIds() {
		if (allThreadIds == null) {
			long[] ids = tmbean.getAllThreadIds();
			// A null result is replaced by the shared empty array. This makes the count 0, and
			// because the field is then non-null, the bean is not queried again.
			allThreadIds = (ids == null ? BLANK_IDS : ids);
		}

		return allThreadIds;
	}

	/**
	 * 02. 쓰레드 개수
	 */
	public final int threadCount() {
		return getAllThreadIds().length;
	}

	/**
	 * 03. DeadLock Thread id 반환
	 */
	public final long[] getDeadlockThreadIds() {
		if (deadlockThreadIds == null) {
			// findMonitorDeadlockedThreads returns null when no thread is deadlocked. Replacing
			// null with BLANK_IDS makes deadlockCount return 0 in that case.
			long[] ids = tmbean.findMonitorDeadlockedThreads();
			deadlockThreadIds = (ids == null ? BLANK_IDS : ids);
		}

		return deadlockThreadIds;
	}

	/**
	 * 04. DeadLock 쓰레드 개수
	 */
	public final int deadlockCount() {
		return getDeadlockThreadIds().length;
	}

	/**
	 * 05. AllThreadInfos
	 */
	public final List<ThreadInfoAdapter> getAllThreadInfos() {

		if (allThreadInfos == null) {

			// A maxDepth of Integer.MAX_VALUE asks the bean for each thread's full stack trace.
			ThreadInfo[] info = tmbean.getThreadInfo(getAllThreadIds(),
					Integer.MAX_VALUE);
			allThreadInfos = ThreadInfoAdapter.wrap(info);
		}

		return allThreadInfos;
	}

	/**
	 * 06. DeadLockThreadInfos
	 */
	public final List<ThreadInfoAdapter> getDeadlockThreadInfos() {

		if (deadlockThreadInfos == null) {

			ThreadInfo[] info = tmbean.getThreadInfo(getDeadlockThreadIds(),
					Integer.MAX_VALUE);
			deadlockThreadInfos = ThreadInfoAdapter.wrap(info);
		}

		return deadlockThreadInfos;
	}

	/**
	 * 99. Close
	 */
	public void close() throws IOException {
		// A list that was never fetched is still null when it is passed here.
		ObjectFinalizer.finalizeList(allThreadInfos);
		ObjectFinalizer.finalizeList(deadlockThreadInfos);
	}

}
