/*
 * A pluggable thread and thread-group creator. All the static methods forward to a single
 * replaceable factory instance. The built-in default ignores group names when making threads, does
 * nothing for group create and destroy, returns no thread info, and lists only the two default
 * group names. setFactory swaps the implementation for all later calls, while threads made earlier
 * are left as they are.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.param.CommonDataSheet;

public abstract class ThreadFactory {
	
	public static final String DEFAULT_TRANSACTION_GROUP = "tr-group";
	public static final String DEFAULT_NORMAL_GROUP = "nr-group";
	
	/**
	 * The default factory builds a plain Thread named by desc, with no group applied.
	 * updateThreadName simply renames the thread.
	 */
	private static ThreadFactory factory = new ThreadFactory(){
		final String[] groupName = new String[]{
			DEFAULT_TRANSACTION_GROUP,
			DEFAULT_NORMAL_GROUP
		};
		protected void createGroup(String groupName, boolean preemptive) {}
		protected void destroyGroup(String groupName) {}
		protected Thread createThread(String groupName, Runnable runnable, String desc) {
			return new Thread(runnable, desc);
		}
		protected CommonDataSheet generateThreadInfo(String groupName){
			return null;
		}
		protected String[] getGroupNames() {
			return groupName;
		}
		protected void updateThreadName(Thread thread, String desc) {
			thread.setName(desc);
		}
	};
	
	public static void setFactory(ThreadFactory target){
		// The swap is an unguarded write to a static field, so calls already under way may still
		// use the previous factory.
		factory = target;
	}
	
	public final static Thread getThread(boolean transbound, Runnable runnable, String desc) {
		// true selects "tr-group" and false selects "nr-group". The chosen name is passed on to
		// the factory, which may ignore it.
		return factory.createThread(transbound ? DEFAULT_TRANSACTION_GROUP : DEFAULT_NORMAL_GROUP, runnable, desc);
	}

	public final static Thread getThread(String groupName, Runnable runnable, String desc) {
		return factory.createThread(groupName, runnable, desc);
	}	
	
	public final static void createThreadGroup(String name, boolean preemptive) {
		factory.createGroup(name, preemptive);
	}
	public final static void destroyThreadGroup(String name) {
		factory.destroyGroup(name);
	}
	public final static CommonDataSheet getThreadInfo(String name) {
		return factory.generateThreadInfo(name);
	}
	public final static String[] getCurrentGroupNames() {
		return factory.getGroupNames();
	}
	
	public final static void setThreadName(Thread worker, String name) {
		factory.updateThreadName(worker, name);
	}

	/**
	 * A replacement factory must implement these six hooks, and each is reached only through the
	 * matching static method above.
	 */
	protected abstract void createGroup(String name, boolean preemptive) ;
	protected abstract void destroyGroup(String name) ;
	protected abstract Thread createThread(String groupName, Runnable runnable, String desc) ;
	protected abstract CommonDataSheet generateThreadInfo(String name) ;
	protected abstract String[] getGroupNames();
	protected abstract void updateThreadName(Thread worker, String name) ;
}
