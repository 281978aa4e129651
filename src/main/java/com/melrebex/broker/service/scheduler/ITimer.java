package com.melrebex.broker.service.scheduler;

import java.util.Map;

/**
 * <p>
 * schedule task를 수행하기 위한 시간 정보에 대한 interface
 */
public interface ITimer {

	// bit 상수
	public static byte PATTERN_FLAG = 1;

	/**
	 * The flags occupy separate bits (1, 2, 4 and 8), so they can be combined in one byte mask.
	 */
	public static byte EXECUTE_FLAG = 1 << 1;

	public static byte SUSPEND_FLAG = 1 << 2;

	public static byte STOPED_FLAG = 1 << 3;

	/**
	 * 미리 정의된 상제 주기
	 */
	public static final short PERIOD_PATTERN = 0;

	/**
	 * HeartBeatTimer compares its pattern attribute against its own constants, not these.
	 */
	public static final short DATETIME_PATTERN = 1;

	/**
	 * 한번만 수행
	 */
	public static final short ONETIME_PATTERN = 2;

	/**
	 * schedule status 정보에 대한 commit
	 */
	void commit(long current);

	/**
	 * 등록된 schedule 정보
	 */
	long getCurrentTime();

	/**
	 * 해당 timer의 수행 가능 여부를 반환한다.
	 */
	boolean isOnTime(long current);

	/**
	 * 해당 timer의 목적 달성의 종료 여부를 반환한다. 즉, 정해진 주기 or 시간에 의해서 job 수행 <br>
	 * 이 지정된 횟수를 넘어 더 이상 수행되지 않기 위한 정료 자체를 의미하는 것이 아니다.
	 */
	boolean isFinish(long current);

	/**
	 * 해당 timer가 등록한 모든 시스템 자원을 회수하고 종료해야 하는 정지 요청을 처리한다.<br>
	 * timer는 session resource 등 자원 kill policy가 일반 object 감지에 의한 자동 수집에 의해서 <br>
	 * 수행될 수 없는 정보들을 다루기 때문에 반드시 개발자 또는 TimerFactory 에 의해서 해당<br>
	 * 메소드가 수행되어야 한다.
	 */
	void stop();

	/**
	 * job 수행 정지를 요청한다.
	 */
	void suspend();

	/**
	 * job 수행 정지를 종료한다.
	 */
	void resume();

	/**
	 * job 수행 정지 상태인지 점검한다.
	 */
	boolean isSuspend();

	/**
	 * 해당 task가 실제 scheduler에 의해서 선택되어 수행되고 있는 상태임을 timer에게 지시한다.<br>
	 * task의 status가 4 state 들로 확장되서 아래와 같이 관리된다. --- 1. assign(activate):
	 * schedule queue에 의해서 실제 수행이 시작된 상태임을 나타냄 2. suspend: queue에 의해서 <br>
	 * 수행이 시작되었으나 현 수행 작업 지연 등의 사유로 인해서 큐 해당 timer 작업의 수행 in queue만을 정지함 3.
	 * resume: 정지 작업을 다시 수행 queue에 재 추가함 4. stop: task 정보를 영구히 삭제, 해당 task에
	 * 사용되던 각종 syschoronized lock, file object 등 자원을 해제함.
	 */
	void activate();

	/**
	 * AbstractScheduleTask throws if this is reached while the timer is not active, and activate()
	 * while it already is.
	 */
	void deActivate();

	boolean isActivated();

	/**
	 * OneTimeTimer reports true for any time.
	 */
	boolean isStopped(long current);

	/**
	 * schedule의 중간 status 확인 및 관리에 필요한 정보
	 */
	long getStartTime();

	/**
	 * schedule의 완료 관리 시간 (one time은 0)
	 */
	long getEndTime();

	/**
	 * timer의 pattern 형식을 반환한다.
	 */
	short getType();
	
	/**
	 * 다음 수행 시간을 반환한다.
	 */
	long getNextTime();

	// attribute support interface
	Map<String, Object> getAttr();

	/**
	 * OneTimeTimer stores nothing and returns null here.
	 */
	Object getAttribute(String attrName);

	void setAttribute(String attrName, Object value);
}
