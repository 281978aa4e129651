package com.melrebex.broker.event;

import java.util.ArrayList;

/**
 * <pre>
 *  com.melrebex.broker.event
 *  |_ CommonEventManager.java
 *
 * 공통 이벤트 관리자
 * </pre>
 */
public final class CommonEventManager {

	/** 리스너 리스트 */
	final ArrayList<BroadcastEventListener> listenerList;

	/** 생성자 */
	public CommonEventManager() {
		super();
		this.listenerList = new ArrayList<BroadcastEventListener>();
	}

	/**
	 * 리스너 추가
	 * 
	 * @param listener 리스너
	 */
	public final void addListener(final BroadcastEventListener listener) {
		// Equality is by equals(), so adding the same listener twice still leaves one entry and it
		// is called once per event.
		if (this.listenerList.contains(listener)) {
			return;
		}
		this.listenerList.add(listener);
	}

	/**
	 * 리스너 삭제
	 * 
	 * @param listener 리스너
	 */
	public final boolean removeListener(final BroadcastEventListener listener) {
		return this.listenerList.remove(listener);
	}

	/**
	 * 리스너 존재 여부 확인
	 * 
	 * @return 리스너 존재 여부
	 */
	public final boolean isListenerPresent() { return this.listenerList.size() > 0 ? true : false; }

	/**
	 * 이벤트 발생 작업
	 * 
	 * @param event 이벤트
	 */
	public final void fire(final BroadcastEvent event) {
		final ArrayList<BroadcastEventListener> list = this.listenerList;
		// The size is read once, so a listener added during delivery is not called until the next
		// fire.
		final int length = list.size();
		for (int i = 0; i < length; i++) {
			final BroadcastEventListener listener = list.get(i);
			// Listeners run in the order they were added, on the calling thread; an exception from
			// one stops delivery to the rest.
			listener.arrive(event);
		}
	}
}
