/*
 * Copies one thread's id, name, state, non-empty stack and, on request, its user time into
 * attributes, so the snapshot can be passed around and sorted without the live ThreadInfo. The
 * NAME and TIME comparators read those attributes through _compare; the two-key form falls back to
 * a second attribute only on a tie.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;

public final class ThreadTraceInfo extends AttrBaseModel {

	private static final long serialVersionUID = 8973665333256883502L;

	public static final String THREAD_ID = "THREAD_ID";
	public static final String THREAD_NAME = "THREAD_NAME";
	public static final String CPU_TIME = "CPU_TIME";
	public static final String USER_TIME = "USER_TIME";
	public static final String STATUS = "STATUS";
	public static final String STACK_TRACE = "STACK_TRACE";

	/**
	 * Used by the constructor for the time lookup; transient, so default serialization leaves it
	 * out and it reads back as null after deserialization.
	 */
	final transient ThreadMXBean tmbean;

	public ThreadTraceInfo(ThreadMXBean tmbean, ThreadInfo info, boolean updateTime) {
		this.tmbean = tmbean;

		this.setAttribute(THREAD_ID, info.getThreadId());
		this.setAttribute(THREAD_NAME, info.getThreadName());

		this.setAttribute(STATUS, info.getThreadState());

		// A null or empty stack leaves STACK_TRACE unset rather than storing an empty array, so a
		// thread with no frames has no such entry at all.
		StackTraceElement[] stack = info.getStackTrace();
		if (stack != null && stack.length > 0) {
			this.setAttribute(STACK_TRACE, stack);
		}

		// CPU_TIME holds getThreadUserTime in nanoseconds; the bean gives -1 for a thread that is
		// no longer alive or when time measurement is disabled.
		if (updateTime) {
			long currentTime = tmbean.getThreadUserTime(info.getThreadId());
			this.setAttribute(CPU_TIME, currentTime);
		}

	}

	/**
	 * Compares by attrName1 and only on a tie by attrName2; for example, equal names with times 5
	 * and 9 give the result of comparing 5 with 9.
	 */
	final static int _compare(final String attrName1, final String attrName2, ThreadTraceInfo o1,
			ThreadTraceInfo o2) {
		int value = _compare(attrName1, o1, o2);
		return value == 0 ? _compare(attrName2, o1, o2) : value;
	}

	/**
	 * Returns 0 when the value read from o1 is not Comparable, null included, so an unset
	 * attribute ties; the raw compareTo expects the value from o2 to be of a matching type.
	 */
	final static int _compare(final String attrName1, ThreadTraceInfo o1, ThreadTraceInfo o2) {
		Object obj1 = o1.getAttribute(attrName1);
		Object obj2 = o2.getAttribute(attrName1);
		return (obj1 instanceof Comparable) ? ((Comparable) obj1).compareTo(obj2) : 0;
	}

	/**
	 * Orders by THREAD_NAME through String.compareTo, which is case-sensitive.
	 */
	public static final Comparator<ThreadTraceInfo> NAME = new Comparator<ThreadTraceInfo>()
	{
		@Override
		public int compare(ThreadTraceInfo o1, ThreadTraceInfo o2)
		{
			return _compare(ThreadTraceInfo.THREAD_NAME, o1, o2);
		}
	};
	public static final Comparator<ThreadTraceInfo> TIME = new Comparator<ThreadTraceInfo>()
	{
		@Override
		public int compare(ThreadTraceInfo o1, ThreadTraceInfo o2)
		{
			// Arguments are passed as o2, o1, which reverses natural order, so larger CPU_TIME
			// sorts first: times 9 and 5 put the thread with 9 ahead.
			return _compare(ThreadTraceInfo.CPU_TIME, o2, o1);
		}
	};
}
