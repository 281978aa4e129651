/*
 * Carries the progress of a log parse and analysis run as a broadcast event. The type constant
 * names the stage. Thread, time, log text, lap count and throwable are stored as attributes. Each
 * public constructor fixes or checks the type, then hands everything to the private constructor,
 * and the getters read the attributes back by key.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.util.ClassConstantsMap;

public final class BpelLogParseEvent extends BroadcastEvent {

	
	private static final long serialVersionUID = 4371333182243516994L;
	// 파싱 시작
	public static final int	TYPE_LOG_PARSE_START	   = 0;
	// 사용자 로그가 들어온 상황
	public static final int TYPE_FIND_LOG			   = 1;
	// 라인이 넘어간 상태
	public static final int TYPE_REACH_RAP_LINE		   = 2;
	// 파싱 완료
	public static final int TYPE_LOG_PARSE_COMPLETE    = 3;
	// 에러 처리
	public static final int TYPE_LOG_PARSE_RAISE_ERROR = 4;
	// 분석 시작
	public static final int TYPE_LOG_ANALYZE_START	   = 11;
	// 분석 완료
	public static final int TYPE_LOG_ANALYZE_COMPLETE  = 19;
	// 정보 로그
	public static final int TYPE_LOG_PARSE_INFO	= 98;
	// 경고 로그
	public static final int TYPE_LOG_PARSE_WARN	= 99;
	// 에러 로그
	public static final int TYPE_LOG_PARSE_ERROR = 100;
	// 타입별 이름으로 정의된 상수 매핑
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap (BpelLogParseEvent.class, "TYPE_");
	// 빈 이벤트로 생성될 수 있는 유형
	private static final int [] BLANK_ARG_TYPES = { 0, TYPE_LOG_PARSE_COMPLETE, TYPE_LOG_ANALYZE_START, TYPE_LOG_ANALYZE_COMPLETE };
	// 로깅 이벤트로 생성될 수 있는 유형
	private static final int [] LOGGING_TYPES = { TYPE_LOG_PARSE_INFO, TYPE_LOG_PARSE_WARN, TYPE_LOG_PARSE_ERROR };
	
	// 속성명 상수
	// 쓰레드명
	private static final String KEY_THREAD = "KEY_THREAD";
	// 시간
	private static final String KEY_TIME = "KEY_TIME";
	// 로그
	private static final String KEY_LOG = "KEY_LOG";
	// 라인
	private static final String KEY_LAP = "KEY_LAP";
	// 스택 정보
	private static final String KEY_STACK = "KEY_STACK";
	
	/**
	 * Looks up the name for any type value through CONSTANT_MAP, which is built from this class's
	 * TYPE_ constants.
	 */
	public final String getEventName (int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	
	public BpelLogParseEvent() { } 
	
	/**
	 * The type passes through assertType with BLANK_ARG_TYPES (its 0 entry is
	 * TYPE_LOG_PARSE_START) before use; every attribute is left null and the lap is -1.
	 */
	public BpelLogParseEvent(int type) {
		this(assertType(type, BLANK_ARG_TYPES), null, null, null, -1, null);
	}
	
	/**
	 * Java picks this overload only for a long argument; an int such as 5 goes to the (int)
	 * constructor, so a lap count must be passed as 5L or a long variable.
	 */
	public BpelLogParseEvent (long rap) {
		this (TYPE_REACH_RAP_LINE, null, null, null, rap, null);
	}
	
	/**
	 * The type passes through assertType with LOGGING_TYPES, that is 98, 99 or 100, and the text
	 * is kept under KEY_LOG.
	 */
	public BpelLogParseEvent(int type, String log) {
		this(assertType(type, LOGGING_TYPES), null, null, log, -1, null);
	}
	
	/**
	 * The throwable is kept under KEY_STACK and read back by getStack.
	 */
	public BpelLogParseEvent(Throwable thw) {
		this(TYPE_LOG_PARSE_RAISE_ERROR, null, null, null, -1, thw);
	}
	
	/**
	 * Builds a TYPE_FIND_LOG event carrying the thread name, time text and log line.
	 */
	public BpelLogParseEvent(String thread, String time, String log) {
		this(TYPE_FIND_LOG, thread, time, log, -1, null);
	}

	/**
	 * Every call sets all five attributes, null ones included, so each getter's key is always
	 * present; rap is -1 except for TYPE_REACH_RAP_LINE.
	 */
	private BpelLogParseEvent (int type, String thread, String time, String log, long rap, Throwable thw) {
		super(type);

		setAttribute(KEY_THREAD, thread);
		setAttribute(KEY_LAP, rap);
		setAttribute(KEY_LOG, log);
		setAttribute(KEY_STACK, thw);	
		setAttribute(KEY_TIME, time);
	}

	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() {
		return BpelLogParseEvent.class;
	}

	/**
	 * Resolves this event's own type, so TYPE_LOG_PARSE_COMPLETE is looked up by its value 3.
	 */
	@Override
	public String getEventName() {
		return getEventName(getType());
	}
	
	public final String getThread () {
		return getStringAttribute(KEY_THREAD);
	}
	
	public final String getTime () {
		return getStringAttribute(KEY_TIME);
	}
	
	public final String getLog () {
		return getStringAttribute(KEY_LOG);
	}
	
	/**
	 * Unboxes the stored lap to a long; events from constructors other than the lap one return -1.
	 */
	public final long getRap () {
		return getNumericAttribute(KEY_LAP).longValue();
	}
	
	public final Throwable getStack () {
		return getTypedAttribute(KEY_STACK, Throwable.class);
	}
}
