package com.melrebex.broker.analyze;

import com.melrebex.broker.event.BroadcastEventBroker;

import java.util.ArrayList;

/**
 * 원천 입력 데이터의 파싱 및 해석을 처리 <br>
 * 해석된 데이터를 등록된 리스너에 전달
 */
public abstract class Analyzer<T> {

	/** 메시지 수신 후 문자열로부터 실패한 패킷 단위 */
	public static final int PARSE_RESULT_SKIP = 1;
	/** 메시지 수신 후 문자열로부터 1개의 패킷 단위 사용 */
	public static final int PARSE_RESULT_SUCCESS = 2;
	/** 불완전한 데이터 감지 */
	public static final int PARSE_RESULT_NOT_ENOUGH_CONTENTS = 3;

	/**
	 * 신규 생성자
	 */
	protected Analyzer() {
		super();
	}

	/**
	 * Adding a listener that is already registered is ignored, so each listener gets each event
	 * once.
	 */
	public final void addEventListener(AnalyzeEventListener listener) {
		if (listeners.contains(listener)) {
			return;
		} else {
			this.listeners.add(listener);
		}

	}

	/**
	 * Removing a listener that is not registered has no effect.
	 */
	public final void removeEventListener(AnalyzeEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 원천 입력 데이터를 파싱
	 * 
	 * @param data 입력 데이터
	 * @param offset 시작 오프셋
	 * @param limit 처리 길이
	 */
	public abstract void parse(T data, int offset, int limit);

	/**
	 * 등록된 리스너에 이벤트를 전달함
	 * 
	 * @param event
	 */
	protected void fire(AnalyzeEvent event) {
		// Listeners are called on a copy of the list, so a listener may add or remove listeners
		// during delivery without disturbing this loop.
		ArrayList<AnalyzeEventListener> listeners = new ArrayList<AnalyzeEventListener>(this.listeners);
		for (int i = 0, limit = listeners.size(); i < limit; i++) {
			AnalyzeEventListener listener = listeners.get(i);
			listener.arrive(event);
		}
		if (this.broadcastEventBroker) {
			BroadcastEventBroker.getInstance().broadcast(event);
		}
	}

	/**
	 * 수신 이벤트등록 리스너 목록
	 */
	private final ArrayList<AnalyzeEventListener> listeners = new ArrayList<AnalyzeEventListener>();
	private boolean broadcastEventBroker = false;
}
