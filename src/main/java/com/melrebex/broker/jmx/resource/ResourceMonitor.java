/*
 * Resource MBean reporting runtime, memory, memory pool and thread data. With no connector it
 * reads the local JVM; otherwise it reads a remote JVM through platform proxies on the connector.
 * Proxies are created lazily and cached in fields. A broadcast listener watches connector events
 * and, on a disconnect of this instance's connector, drops the cached runtime, memory and thread
 * beans so the next call rebuilds them. JMX attribute reads arrive through _getAttribute, which
 * maps names to the getters. The pool name list is filled once and kept across disconnects.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.jmx.StandardMBeanAdapter;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.connector.MBeanConnector;
import com.melrebex.broker.service.bpel.connector.MBeanConnectorEvent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class ResourceMonitor extends StandardMBeanAdapter
									implements ResourceDelegateMBean {
	
	/**
	 * Null means the local JVM is monitored through ManagementFactory.
	 */
	final MBeanConnector connector;
	
	MemoryMXBean memoryBean = null; 
	RuntimeInfo runtimeInfo = null;
	ThreadMXBean tmbean = null;
	
	/**
	 * Set together with tmbean; tells ThreadStatus whether per-thread CPU time is available.
	 */
	boolean timeSupport;
	
	/**
	 * Kept in a field so finalize can remove the same instance it registered.
	 */
	private final BroadcastEventListener listenerConnector = 
			new MBeanConnectorEvent.Listener() {
		protected final void fire(final MBeanConnectorEvent event) {
			eventConnectorEvent(event);
		}
	};
	
	private final void eventConnectorEvent(final MBeanConnectorEvent event) {
		final MBeanConnector eventConnector = 
					event.getTypedAttribute("KEY_CONNECTOR_INSTANCE", 
											MBeanConnector.class);
		// Every monitor listens on the shared broker, so events without a connector, or for
		// another connector by identity, are ignored.
		if(eventConnector == null)
			return;
		if(eventConnector != connector)
			return;
		// Type 3 runs the connect hook, types 4 and 5 the disconnect path, and other types are
		// ignored.
		switch(event.getType()) {
		case 3:
			actionConnect();
			break;
		case 4:
		case 5:
			actionDisconnect();
			break;
		}
	}
	
	private final void actionConnect() {
		
	}
	
	/**
	 * Clearing the proxies forces new ones on the next getter call.
	 */
	private final void actionDisconnect() {
		runtimeInfo = null;
		tmbean = null;
		memoryBean = null;
	}
	
	public ResourceMonitor(final MBeanConnector connector) {
		this.connector = connector;
		BroadcastEventBroker.getInstance().registMessageListener(listenerConnector);
	}
	
	protected final void finalize() throws Throwable {
		super.finalize();
		BroadcastEventBroker.getInstance().removeMessageListener(listenerConnector);
	}
	
	/**
	 * Returns false only when a connector and its inner connector exist and connect(false) fails;
	 * local monitoring counts as runnable.
	 */
	public final boolean canRunnable() {
		if((connector != null) && (connector.getConnector() != null) &&
				!connector.getConnector().connect(false))
		return false;
		return true;
	}
	
	/**
	 * Matching ignores case, so "memoryinfo" returns getMemoryInfo(). getThreadInfo takes an id
	 * and is reached only through invoke; unknown names throw AttributeNotFoundException.
	 */
	protected final Object _getAttribute(String attribute) throws Throwable {
		if(attribute.equalsIgnoreCase("RuntimeInfo")) {
			return getRuntimeInfo();
		}else if(attribute.equalsIgnoreCase("MemoryInfo")) {
			return getMemoryInfo();
		}else if(attribute.equalsIgnoreCase("MemoryPoolInfo")) {
			return getMemoryPoolInfo();
		}else if(attribute.equalsIgnoreCase("ThreadStatus")) {
			return getThreadStatus();
		}else if(attribute.equalsIgnoreCase("MemorySummary")) {
			return getMemorySummary();
		}
		throw new AttributeNotFoundException(attribute);
	}
	
	protected final void _setAttribute(String attribute, Object value) throws Throwable {
		
	}

	/**
	 * Built once and reused until disconnect. A proxy failure is logged and rethrown, leaving
	 * runtimeInfo null so a later call retries.
	 */
	public final RuntimeInfo getRuntimeInfo() throws Throwable {
		if(runtimeInfo == null) {
			RuntimeMXBean runtimeBean = null; 
			try {
				runtimeBean = connector == null ? 
								ManagementFactory.getRuntimeMXBean() : 
										connector.getConnector()
											.newPlatformMXBeanProxy("java.lang:type=Runtime", 
																	RuntimeMXBean.class);
			}catch(Throwable thw) {
				CommonLogGW.error("generate.runtime.bean.info.error",
								thw);
				throw thw;
			}
			runtimeInfo = new RuntimeInfo(runtimeBean);
		}
		return runtimeInfo;
	}

	/**
	 * Flattens memory data into rows: heap, non-heap, then usage, peak usage and collection usage
	 * for each pool. N pools give 2 + 3N rows, so 5 pools give 17. The list is borrowed from
	 * ResourceContext and handed back in finally, even on failure.
	 */
	public final MemorySummaryInfo[] getMemorySummary() throws Throwable{
		List<MemorySummaryInfo> list = null;
		try {
			list = ResourceContext.getList();
			final MemoryStatus status = getMemoryInfo();
			final MemoryUsageInfo heap = 
					status.getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, 
							MemoryUsageInfo.class);
			MemorySummaryInfo heapInfo = new MemorySummaryInfo(heap);
			list.add(heapInfo);
			final MemoryUsageInfo heap1 =
					status.getTypedAttribute(MemoryStatus.KEY_NONE_HEAP_USAGE, 
											 MemoryUsageInfo.class);
			MemorySummaryInfo heapInfo1 = new MemorySummaryInfo(heap1);
			list.add(heapInfo1);
			final MemoryPoolInfo[] pools = getMemoryPoolInfo();
			for(MemoryPoolInfo info : pools) {
				final MemoryUsageInfo heap2 = 
						info.getTypedAttribute(MemoryPoolInfo.KEY_USAGE, 
											   MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo2 = new MemorySummaryInfo(heap2);
				list.add(heapInfo2);
				final MemoryUsageInfo heap3 = 
						info.getTypedAttribute(MemoryPoolInfo.KEY_PEAK_USAGE, 
											   MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo3 = new MemorySummaryInfo(heap3);
				list.add(heapInfo3);
				final MemoryUsageInfo heap4 = 
						info.getTypedAttribute(MemoryPoolInfo.KEY_COLLECTION_USAGE, 
											   MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo4 = new MemorySummaryInfo(heap4);
				list.add(heapInfo4);
			}
			// Copied into an array before finally recycles the list.
			return list.toArray(new MemorySummaryInfo[list.size()]);
		}finally {
			ResourceContext.recycleList(list);
		}
	}
	
	public final MemoryStatus getMemoryInfo() throws Throwable {
		if(memoryBean == null) {
			try {
				memoryBean = connector == null ? 
								ManagementFactory.getMemoryMXBean() : 
										connector.getConnector()
											.newPlatformMXBeanProxy("java.lang:type=Memory", 
																	MemoryMXBean.class);
			}catch(Throwable thw) {
				memoryBean = null;
				CommonLogGW.error("generate.memory.info.error",
							 thw);
				throw thw;
			}
		}
		// Only the proxy is cached; each call takes a new snapshot.
		MemoryStatus status = new MemoryStatus(memoryBean);
		return status;
	}

	final ArrayList<ObjectName> memoryPoolNameList = new ArrayList<ObjectName>();
	
	public final MemoryPoolInfo[] getMemoryPoolInfo() throws Throwable {
		// Names are queried only while the list is empty. A failed query is logged and the list
		// cleared, and the method then returns an empty array instead of throwing.
		if(memoryPoolNameList.size() == 0) {
			try {
				MBeanServerConnection connection = 
						(connector == null ? 
								ManagementFactory.getPlatformMBeanServer() :
									connector.getConnector().getConnection());
				Set<ObjectName> set = 
						connection.queryNames(ObjectName.getInstance("java.lang:type=MemoryPool".concat(",*")), 
									  		  null);
				for(ObjectName objName : set) {
					memoryPoolNameList.add(objName);
				}
			}catch(Throwable thw) {
				memoryPoolNameList.clear();
				CommonLogGW.error("generate.memory.pool.list.error",
							 thw);
			}
		}
		ArrayList<MemoryPoolInfo> info = new ArrayList<MemoryPoolInfo>();
		for(ObjectName beanName : memoryPoolNameList) {
			// The pool's name key property becomes the model's base name.
			final String poolName = beanName.getKeyProperty("name");
			info.add(new MemoryPoolInfo(
						connector == null ? 
								ManagementFactory.getPlatformMBeanServer() :
									connector.getConnector().getConnection(), beanName, poolName));
		}
		return info.toArray(new MemoryPoolInfo[info.size()]);
	}  

	/**
	 * Creates the thread proxy on first use and turns CPU time measurement on exactly when it is
	 * supported. Any failure resets the field and is rethrown, so the next call retries.
	 */
	private final void checkThreadMbean() throws Throwable {
		if(tmbean == null) {
			try {
				tmbean = connector == null ? 
						ManagementFactory
								.getThreadMXBean() : 
						connector.getConnector()
								.newPlatformMXBeanProxy("java.lang:type=Threading", 
										ThreadMXBean.class);
				timeSupport = tmbean.isThreadCpuTimeSupported();
				tmbean.setThreadCpuTimeEnabled(timeSupport);
			}catch(Throwable thw) {
				tmbean = null;
				CommonLogGW.error("generate.memory.info.error",
							 thw);
				throw thw;
			}
		}
	}
	
	public final ThreadStatus getThreadStatus() throws Throwable {
		checkThreadMbean();
		return new ThreadStatus(tmbean, timeSupport);
	}
	
	public final StackTraceElement[] getThreadInfo(long id) throws Throwable{
		checkThreadMbean();
		// Integer.MAX_VALUE asks for the thread's full stack depth.
		final ThreadInfo deepInfo = tmbean.getThreadInfo(id, Integer.MAX_VALUE);
		return deepInfo.getStackTrace();
	}
}
