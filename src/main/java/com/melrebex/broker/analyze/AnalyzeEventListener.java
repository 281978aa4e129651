package com.melrebex.broker.analyze;

import com.melrebex.broker.event.BroadcastEventListenerAdapter;

/**
 * AnalyzeEvent 리스너 추상 클래스
 */
public abstract class AnalyzeEventListener extends
		BroadcastEventListenerAdapter<AnalyzeEvent> {

	/**
	 * 신규 생성자
	 */
	protected AnalyzeEventListener() {
		// Ties the adapter to AnalyzeEvent, the event class this listener handles.
		super(AnalyzeEvent.class);
	}

}
