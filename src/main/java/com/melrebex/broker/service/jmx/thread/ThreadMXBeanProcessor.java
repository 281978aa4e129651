/*
 * Queries a connection entry's ThreadMXBean and wraps the result in a JMXThreadEvent: code 1 for a
 * monitor deadlock, 0 for a full thread summary, 999 for any failure. Both search methods clear
 * the entry's connection before returning a failure event.
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.JMXConnectionEntry;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

public final class ThreadMXBeanProcessor {
	/**
	 * Linear scan over the first length entries for a matching thread id.
	 */
	private static final boolean check(List<ThreadInfoAdapter> infos, int length, long tid){
		for(int i = 0 ; i < length ; i ++){
			ThreadInfoAdapter adapter = infos.get(i);
			if(adapter.getThreadId() == tid) return true;
		}
		return false;
	}
	
	public static final JMXThreadEvent searchDeadLock(final List<ThreadInfoAdapter> infos, final JMXConnectionEntry entry){
		try{
			ThreadMXBean tmbean = entry.getThreadMXBean();
			long[] tids = tmbean.findMonitorDeadlockedThreads();
			int length = tids == null ? 0 : tids.length;
			if(tids == null || length == 0) return null;
			
			// Returns null when every deadlocked id is already in infos. For example, tids {5, 9}
			// checked against infos with ids 5, 9 and 12 gives null. A null infos always produces
			// a new event.
			boolean allContainFlag = true;
			if(infos != null){
				int infoLength = infos.size();
				for(int i = 0 ; i < length ; i ++){
					if(!check(infos, infoLength, tids[i])){
						allContainFlag = false;
						break;
					}
				}
			}else{
				allContainFlag = false;
			}
			if(allContainFlag){
				if(CommonLogGW.isValidLevel((byte) 8)) CommonLogGW.debug("deadlock.found.but.current.not.changed");
				return null;
			}
			
			// A depth of Integer.MAX_VALUE requests each thread's full stack.
			ThreadInfo[] deadlockThreadInfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
			if(deadlockThreadInfos.length == 0) return null;
			
			return new JMXThreadEvent(1, entry.getName(), entry.description(), deadlockThreadInfos);
		}catch(final Throwable thw){
			entry.clearConnection();
			return new JMXThreadEvent(999, entry.getName(), entry.description(), thw);
		}
	}
	
	public static final JMXThreadEvent searchThreadSummary(final JMXConnectionEntry entry){
		try{
			ThreadMXBean tmbean = entry.getThreadMXBean();
			long[] ids = tmbean.getAllThreadIds();
			ThreadInfo[] info = tmbean.getThreadInfo(ids, Integer.MAX_VALUE);
			
			return new JMXThreadEvent(0, entry.getName(), entry.description(), info);
		}catch(final Throwable thw){
			entry.clearConnection();
			return new JMXThreadEvent(999, entry.getName(), entry.description(), thw);
		}
	}
	
	/**
	 * Unlike the search methods, this lets failures propagate and leaves the connection untouched.
	 */
	public static final JMXThreadSummary getThreadSummary(final JMXConnectionEntry entry) throws Throwable{
		return new JMXThreadSummary(entry.getThreadMXBean());
	}
}
