/*
 * Management interface of the resource monitor. Its methods return snapshots of runtime, memory,
 * memory pool and thread state, and getThreadInfo returns the stack of one thread id.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.jmx.JMXUtil;

import javax.management.ObjectName;

public interface ResourceDelegateMBean {

	/**
	 * Parsed once, when the interface is initialised.
	 */
	public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("system:type=Resource", true);
	
	public abstract MemorySummaryInfo[] getMemorySummary() throws Throwable;
	
	public abstract RuntimeInfo getRuntimeInfo() throws Throwable;
	
	public abstract MemoryStatus getMemoryInfo() throws Throwable;
	public abstract MemoryPoolInfo[] getMemoryPoolInfo() throws Throwable;
	public abstract ThreadStatus getThreadStatus() throws Throwable;
	
	public abstract StackTraceElement[] getThreadInfo(long id) throws Throwable;
}
