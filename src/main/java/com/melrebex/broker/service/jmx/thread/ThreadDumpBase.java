package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 쓰레드 덤프 분석을 위한 클래스
 * 
 * 
 * #################################################
 * <bean name="threadDumpBase" class="com.melrebex.broker.service.jmx.thread.ThreadDumpBase">
 * 	  <member-name>running-thread-index</member-name>
 *    <member-value>running-threads</member-value> - 수행 쓰레드 index명, default: running-threads
 * 	  <member-name>extract-error-index</member-name>
 *    <member-value>extract-error</member-value> - 추출에러 처리명, default: extract-error
 * 	  <member-name>deadlock-thread-index</member-name>
 *    <member-value>deadlock-threads</member-value> - deadlock 쓰레드 index명, default: deadlock-threads
 *    <member-name>system-thread-prefixes</member-name>
 *    <member-value>JMX,GC,RMI</member-value>
 *    - System쓰레드로 간주할 명칭들을 ','로 분리시켜 지정한다. 
 *    default: JMX,GC,RMI,DestroyJavaVM,Signal Dispatcher,Reference Handler
 * </bean>
 * #################################################
 *  
 */
public class ThreadDumpBase {

	/**
	 * 00.TargetID
	 */
	public static final String connectorNameIndex = "MONITOR_ID";

	/**
	 * 01.Thread정보
	 */
	public static final String resultMapIndex = "result";

	/**
	 * 02.Dump수행시간
	 */
	public static final String DUMP_TIME_INDEX = "DUMP_TIME";

	/**
	 * 요약헤더
	 */
	public static final String RESULT_HEADER[] = new String[] {
			ThreadDumpBase.connectorNameIndex, ThreadDumpBase.resultMapIndex,
			ThreadDumpBase.DUMP_TIME_INDEX, };

	/**
	 * 요약헤더 길이
	 */
	public static final int RESULT_LENGTH = ThreadDumpBase.RESULT_HEADER.length;

	/**
	 * 만들어야하는 map의 깊이
	 */
	public static final int RESULT_DEPTH = BitsUtil
			.getDepth(ThreadDumpBase.RESULT_HEADER.length);

	/**
	 * 05.Trace Stack정보
	 */
	public static final String THREAD_STACK_INDEX = "stackTrace";

	/**
	 * 06.Thread stack trace의 깊이
	 */
	public static final String THREAD_STACK_DEPTH_INDEX = "STACK_DEPTH";

	/**
	 * 07.쓰레드명
	 */
	public static final String THREAD_NAME_INDEX = "THREAD_NAME";

	/**
	 * 기본 쓰레드 정보 헤더
	 */
	public static final String THREAD_STATE_INFO_HEADER[] = new String[] {
			ThreadDumpBase.THREAD_NAME_INDEX, "THREAD_ID", "BLOCKED_TIME",
			"BLOCKED_COUNT", "WAITED_TIME", "WAITED_COUNT", "LOCK_NAME",
			"LOCK_OWNERID", "LOCK_OWNER", "IN_NATIVE", "SUSPENDED",
			"THREAD_STATE", ThreadDumpBase.THREAD_STACK_INDEX };

	/**
	 * 기본 쓰레드 정보 길이
	 */
	public static final int THREAD_STATE_INFO_HEADER_LENGTH = ThreadDumpBase.THREAD_STATE_INFO_HEADER.length;

	/**
	 * ThreadStack헤더
	 */
	public static final String THREAD_STACK_INFO_HEADER[] = new String[] {
			"CLASS_NAME", "METHOD_NAME", "FILE_NAME", "LINE_NUMBER" };

	/**
	 * System쓰레드로 취급
	 */
	public static final String SYSTEM_THREAD_PREFIXES[] = { "Signal Dispatcher",
			"Reference Handler", "RMI", "GC", "JMX", "DestroyJavaVM" };

	/**
	 * ThreadStack헤더 길이
	 */
	public static final int THREAD_STACK_INFO_HEADER_LENGTH = ThreadDumpBase.THREAD_STACK_INFO_HEADER.length;

	/**
	 * deadlock필드명
	 */
	public static final String THREAD_DEADLOCK_COLUMN_NAME = "DEAD_LOCK";

	/**
	 * system thread
	 */
	String systemThreadPrefixArray[] = ThreadDumpBase.SYSTEM_THREAD_PREFIXES;

	/**
	 * 00.System Thread여부를 반환한다.
	 */
	public final boolean isSystemThread(Map info) {

		// thread명을 가져온다.
		String name = StringUtils.trim(info
				.get(ThreadDumpBase.THREAD_NAME_INDEX));

		// Names are matched by prefix and case matters. For example, "RMI TCP Connection(3)"
		// matches "RMI", but "gc worker" does not match "GC".
		String array[] = systemThreadPrefixArray;
		int length = array.length;

		String temp = null;
		for (int i = 0; i < length; i++) {
			temp = array[i];
			// The first matching prefix decides, so the order of the array does not change the
			// result.
			if (name.startsWith(temp)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * system-thread-prefixes가 지정되면 ','로 분리하여 System쓰레드 prefix로 사용한다.
	 */
	@ValidationMethod
	public final void validateThreadDumpBase() {

		// When system-thread-prefixes is unset, the built-in SYSTEM_THREAD_PREFIXES stay in use.
		if (systemThreadPrefixes == null) {
			return;
		}
		ArrayList<String> list = new ArrayList<String>();

		// Entries are trimmed and blank ones are dropped. For example, " JMX, ,GC " gives
		// {"JMX","GC"}. The configured list replaces the defaults completely, and a value with
		// only blanks gives an empty array, so no thread counts as a system thread.
		String elms[] = systemThreadPrefixes.split(",");
		String name = null;

		for (String elm : elms) {
			name = elm.trim();
			if (name.length() < 1) {
				continue;
			}

			list.add(name);
		}

		systemThreadPrefixArray = list.toArray(new String[list.size()]);
	}

	/**
	 * ThreadDump수행 대상을 추출하기위한 ThreadDumpBase수행결과 index명
	 */
	@MemberField(elementName = "running-thread-index")
	protected String runningThreadIndex = "running-threads";

	/**
	 * Deadlock 상황을 판단하기 위한 ThreadDumpBase수행결과 index명
	 */
	@MemberField(elementName = "deadlock-thread-index")
	protected String deadlockThreadIndex = "deadlock-threads";

	/**
	 * ThreadDump수행 과정 중에 스택 등의 결과 추출 시 exception처리를 위한 index명
	 * 고유값으로 설정하여 셋팅 하도록 한다.
	 */
	@MemberField(elementName = "extract-error-index")
	protected String extractErrorIndex = "extract-error";

	/**
	 * System Thread prefixes
	 */
	@MemberField(elementName = "system-thread-prefixes")
	String systemThreadPrefixes = null;
}
