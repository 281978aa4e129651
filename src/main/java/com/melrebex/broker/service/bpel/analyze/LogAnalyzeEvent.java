package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

/**
 * Broadcast event reporting that metadata was reloaded, added, changed, removed or missed.
 */
public final class LogAnalyzeEvent extends BroadcastEvent {

	private static final long serialVersionUID = -467020860229826737L;
	// 타입 목록
	public static final int TYPE_METADATA_RELOADED = 1;
	public static final int TYPE_METADATA_ADDED = 2;
	public static final int TYPE_METADATA_CHANGED = 3;
	public static final int TYPE_METADATA_REMOVED = 4;
	public static final int TYPE_METADATA_MISSED  = 5;
	// 타입별 이름으로 정의된 상수 매핑
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap (LogAnalyzeEvent.class, "TYPE_");
	// 타입별 이름을 얻어오는 메서드
	public final String getEventName (int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	// 이벤트 발송에 필요한 항목명
	public static final String KEY_TARGET_NAME = "target-name";
	public static final String KEY_TARGET_METADATA = "target-meta-data";
	public static final String KEY_OLD_METADATA = "old-meta-data";
	public static final String KEY_CALLER_STACK = "old-caller-stack";
	// 생성자
	public LogAnalyzeEvent (int type, BroadcastEvent original) {
		super(type, original);
	}
	// 빈 이벤트 생성자
	public LogAnalyzeEvent () { }
	// 타입만 지정한 이벤트 생성자
	public LogAnalyzeEvent (int type) {
		super(type);
	}
	// 이벤트 사용 가능 여부
	public static final boolean isAvailable () {
		// 브로커가 수용 가능할 때 사용 가능
		return BroadcastEventBroker.getInstance().isAcceptable(LogAnalyzeEvent.class);
	}
	
	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	@Override
	protected final Class<? extends BroadcastEvent> getEventClassType() {
		return LogAnalyzeEvent.class;
	}
	
	/**
	 * Listener base bound to LogAnalyzeEvent; the no-arg constructor passes false as the auto
	 * flag.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<LogAnalyzeEvent> {
		// 기본 생성자
		protected Listener () { this (false); }
		// auto 플래그를 지정하는 생성자
		protected Listener (boolean auto) {
			super(LogAnalyzeEvent.class, auto);
		}
	}
}
