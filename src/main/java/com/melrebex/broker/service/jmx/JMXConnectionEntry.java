package com.melrebex.broker.service.jmx;

import java.lang.management.ThreadMXBean;

/**
 * 이름으로 찾는 JMX 연결 대상 (local vm 또는 원격 vm).
 */
public interface JMXConnectionEntry {

	/**
	 * Registry key in the context service; an entry with a repeated name replaces the earlier one
	 * there.
	 */
	public String getName();

	public String description();

	/**
	 * 필요하면 연결한 후 대상 vm 의 ThreadMXBean 을 반환한다.
	 */
	public ThreadMXBean getThreadMXBean() throws Throwable;

	/**
	 * 연결을 닫는다. 다음 {@link #getThreadMXBean()} 호출이 다시 연결한다.
	 */
	public void clearConnection();
}
