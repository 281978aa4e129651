package com.melrebex.broker.event;

import java.util.ArrayList;

/**
 * <pre>
 *  com.melrebex.broker.event
 *  |_ CommonEventRecordListener.java
 *
 * 공통 이벤트 기록 리스너
 * </pre>
 * 
 * @param <T> 이벤트
 */
@Deprecated
public final class CommonEventRecordListener<T extends BroadcastEvent> extends BroadcastEventListenerAdapter<T> {

	/** 이벤트 리스트 */
	private final ArrayList<BroadcastEvent> list;

	/**
	 * 생성자
	 * 
	 * @param cls 이벤트 클래스
	 */
	public CommonEventRecordListener(final Class<T> cls) {
		super(cls);
		this.list = new ArrayList<BroadcastEvent>();
	}

	/**
	 * 이벤트 기록 후 대기 중인 쓰레드에 통지
	 * 
	 * @param event 이벤트
	 */
	@Override
	protected void fire(final T event) {
		// Locks on the list itself, so a thread waiting on the list from getList() wakes once the
		// event has been appended. Readers of that live list should hold the same lock.
		synchronized (this.list) {
			this.list.add(event);
			this.list.notifyAll();
		}
	}

	/**
	 * 우선순위
	 * 
	 * @return 현재 값
	 */
	@Override
	public int priority() { return 0; }

	/**
	 * 이벤트 리스트 취득
	 * @return 이벤트 리스트
	 */
	public ArrayList<BroadcastEvent> getList() { return this.list; }
}
