/*
 * Broadcasts events about a thread pool service, carrying the service and optionally a thread, a
 * job and a throwable. The shorter static fire overloads pass null for what they lack and funnel
 * into the five-argument form. That form builds an event only when the broker reports that it
 * accepts this event class. The TYPE_ constants are mapped to their names for display.
 */
package com.melrebex.broker.service.pool.thread;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.util.ClassConstantsMap;

public final class ThreadServiceEvent extends BroadcastEvent {

	private static final long serialVersionUID = -4454220569133053437L;
	
	private static final Class<ThreadServiceEvent> CLAZZ = ThreadServiceEvent.class;

	/**
	 * new thread 생성
	 */
	public static final int TYPE_NEW_THREAD_CREATE = 1;

	/**
	 * job이 queue에 쌓임
	 */
	public static final int TYPE_JOB_STORE_QUEUE = 2;
	
	/**
	 * The bridge pool service fires this before it starts, and fires TYPE_SEVICE_STARTED once its
	 * executor pool is open.
	 */
	public static final int TYPE_SEVICE_STARTING = 3;
	
	public static final int TYPE_SEVICE_STARTED = 4;

	/**
	 * 이벤트 타입의 상수를 string형식으로 얻어온다.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ThreadServiceEvent.class, "TYPE_");

	/**
	 * Resolves the value through CONSTANT_MAP, which is built from this class's constants prefixed
	 * TYPE_.
	 */
	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	public String getEventName() {
		return getEventName(getType());
	}

	// Event 발생 서비스
	final ThreadPoolServiceInf service;

	public static final void fire(int type, ThreadPoolServiceInf service) {
		fire(type, service, null, null, null);
	}

	/**
	 * 실행될 Thread 정보 관리
	 */
	public static final void fire(int type, ThreadPoolServiceInf service, Thread thread) {
		fire(type, service, thread, null, null);
	}

	/**
	 * thread와 job과의 bind 정보 broadcast
	 */
	public static final void fire(int type, ThreadPoolServiceInf service, Thread thread, Object job) {
		fire(type, service, thread, job, null);
	}

	public static final void fire(int type, ThreadPoolServiceInf service, Thread thread, Object job, Throwable stack) {
		// The check comes before construction, so a rejected event class costs no allocation.
		if (BroadcastEventBroker.getInstance().isAcceptable(CLAZZ)) {
			BroadcastEventBroker.getInstance().broadcast(new ThreadServiceEvent(type, service, thread, job, stack));
		}
	}

	final Thread thread;

	final Object job;

	final Throwable stack;

	private ThreadServiceEvent(int type, ThreadPoolServiceInf service, Thread thread, Object job, Throwable stack) {
		super(type);
		this.service = service;
		this.thread = thread;
		this.job = job;
		this.stack = stack;
	}

	/**
	 * Reports this class as the event type, the same token that fire passes to isAcceptable.
	 */
	protected Class<? extends BroadcastEvent> getEventClassType() {
		return CLAZZ;
	}

	public final ThreadPoolServiceInf getService() {
		return service;
	}

	/**
	 * 작업이 수행될 쓰레드 정보를 반환한다.
	 */
	public final Thread getThread() {
		return thread;
	}

	/**
	 * 쓰레드에 바인딩되는 job 정보를 반환한다.
	 */
	public final Object getJob() {
		return job;
	}

	/**
	 * 에러관련 stack 정보를 반환한다.
	 */
	public final Throwable getStack() {
		return stack;
	}
}
