package com.melrebex.broker.event;

import com.melrebex.broker.util.ClassConstantsMap;

/**
 * <pre>
 *  com.melrebex.broker.event
 *  |_ DebugEchoEvent.java
 *
 * 디버그 에코용 이벤트
 * </pre>
 */
public final class DebugEchoEvent extends BroadcastEvent {

	/** 버전 UID */
	private static final long serialVersionUID = 6221971210176286581L;

	// 이벤트 구분 값
	/** 디버그 레벨 */
	public static final int DEBUG_LEVEL = 0;
	/** 전체 이벤트 */
	public static final int EVENT_ALL = 9;

	/** 이벤트 클래스 식별자 */
	private static final Class clazz = DebugEchoEvent.class;

	/**
	 * 이벤트 적용 여부
	 * 
	 * @return 이벤트 적용 여부
	 */
	public static final boolean isEnable() { return BroadcastEventBroker.getInstance().isAcceptable(clazz); }

	/**
	 * 디버그 메세지 이벤트 발생
	 * 
	 * @param message 메세지
	 */
	public static final void fire(final String message) {
		// Debug messages always go out with DEBUG_LEVEL (0) as their type. EVENT_ALL is never set
		// here.
		BroadcastEventBroker.getInstance().broadcast(new DebugEchoEvent(DEBUG_LEVEL, message));
	}

	// 사용자 확장용
	/** 상수 매핑 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(DebugEchoEvent.class, "EVENT_");

	/**
	 * 상수값을 기반으로 상수명을 구한다.
	 * 
	 * @param caseValue 상수 값
	 * @return 상수명
	 */
	public final String getEventName(final int caseValue) { return CONSTANT_MAP.getConstantName(caseValue); }

	/**
	 * The name comes from looking up the event type in CONSTANT_MAP.
	 */
	@Override
	public String getEventName() { return this.getEventName(this.getType()); }

	// 이벤트에서 사용
	/** 키값 */
	private static final String KEY_MESSAGE = "KEY_MESSAGE";

	/**
	 * 생성자
	 */
	public DebugEchoEvent() {
		// No message attribute is set, so getMessage() and toString() read whatever
		// getStringAttribute gives for a missing key.
		super();
	}

	/**
	 * 생성자
	 * 
	 * @param type 이벤트 번호
	 * @param msg 메세지
	 */
	private DebugEchoEvent(final int type, final String msg) {
		super(type);
		// Stored under KEY_MESSAGE, which getMessage() and toString() read back.
		this.setAttribute(KEY_MESSAGE, msg);
	}

	/**
	 * 이벤트 클래스 타입 취득
	 * 
	 * @return 이벤트 클래스 타입
	 */
	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() { return DebugEchoEvent.class; }

	/**
	 * 메세지 취득
	 * 
	 * @return 메세지
	 */
	public final String getMessage() { return this.getStringAttribute(KEY_MESSAGE); }

	/**
	 * 메세지 표시
	 * 
	 * @return 메세지
	 */
	@Override
	public final String toString() { return this.getMessage(); }

	/**
	 * <pre>
	 *  com.melrebex.broker.event
	 *  |_ Listener.java
	 *
	 * 이벤트 리스너
	 * </pre>
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<DebugEchoEvent> {
		protected Listener() { this(false); }

		/**
		 * The no-argument constructor passes false for auto.
		 */
		protected Listener(final boolean auto) { super(DebugEchoEvent.class, auto); }
	}
}
