package com.melrebex.broker.event;

import com.melrebex.broker.util.ClassConstantsMap;

/**
 * <pre>
 *  com.melrebex.broker.event
 *  |_ ValueChangeEvent.java
 *
 * ValueChangeEvent
 * </pre>
 */
public final class ValueChangeEvent extends BroadcastEvent {

	/** 버전 UID */
	private static final long serialVersionUID = -4615885133421292449L;

	/**
	 * Returned by getEventClassType().
	 */
	private static final Class clazz = ValueChangeEvent.class;

	/** TYPE_ATTR_CHANGE */
	public static final int TYPE_ATTR_CHANGE = 1;
	/** TYPE_ATTR_ADD */
	public static final int TYPE_ATTR_ADD = 2;
	/** TYPE_ATTR_REMOVE */
	public static final int TYPE_ATTR_REMOVE = 3;
	/** TYPE_ATTR_REORG */
	public static final int TYPE_ATTR_REORG = 4;

	// 사용자 확장용
	/** 상수 매핑 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ValueChangeEvent.class, "TYPE_");

	/**
	 * 상수값을 기반으로 상수명을 구한다.
	 * 
	 * @param caseValue 상수 값
	 * @return 상수명
	 */
	public static final String getEventName(final int caseValue) { return CONSTANT_MAP.getConstantName(caseValue); }

	/**
	 * Uses the static lookup in CONSTANT_MAP with this event's type.
	 */
	@Override
	public String getEventName() { return getEventName(getType()); }

	/** name */
	final String name;

	/** target */
	final Object target;

	/** value */
	final Object value;

	/**
	 * 생성자
	 * 
	 * @param type
	 * @param name
	 * @param target
	 * @param value
	 */
	public ValueChangeEvent(final int type, final String name, final Object target, final Object value) {
		// All values are stored as given, without null checks, and cannot change afterwards
		// because the fields are final.
		super(type);
		this.name = name;
		this.target = target;
		this.value = value;
	}

	/**
	 * 이름 취득
	 * 
	 * @return 이름
	 */
	public final String getName() { return this.name; }

	/**
	 * 대상 속성 취득
	 * 
	 * @return 대상 속성
	 */
	public final Object getTarget() { return this.target; }

	/**
	 * 값
	 * 
	 * @return 값
	 */
	public final Object getValue() { return this.value; }

	/**
	 * 이벤트 클래스 타입 취득
	 * 
	 * @return 이벤트 클래스 타입
	 */
	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() { return clazz; }

	/**
	 * <pre>
	 *  com.melrebex.broker.event
	 *  |_ Listener.java
	 *
	 * ValueChangeEvent
	 * </pre>
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<ValueChangeEvent> {
		protected Listener() { this(false); }

		/**
		 * The no-argument constructor passes false for auto.
		 */
		protected Listener(final boolean auto) { super(ValueChangeEvent.class, auto); }
	}
}
