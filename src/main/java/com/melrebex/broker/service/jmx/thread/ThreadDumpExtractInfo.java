package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.UniqueKey;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * 쓰레드 덤프에 부가정보를 추출, 추가시키는 클래스
 * 
 * #################################################
 * <bean name="threadDumpExtractInfo" class="com.melrebex.broker.service.jmx.thread.ThreadDumpExtractInfo">
 *   <member-name>time-stamp</member-name>
 *   <member-value>HH:mm:ss SSS</member-value>
 * </bean>
 * #################################################
 */
public class ThreadDumpExtractInfo extends ThreadDumpBase {

	/**
	 * 고유키 생성기
	 */
	static final UniqueKey uniqueKey = UniqueKey.getInstance();

	/**
	 * 공통시간 SimpleDateFormat
	 */
	SimpleDateFormat timeFormat = DateUtil.common_time;

	/**
	 * 필드 생성
	 */
	public final void manageDefaultInfos(Map map) {

		// The key, the formatted time and the date are all built from this one DUMP_TIME value, so
		// the three fields always describe the same moment.
		long time = BitsUtil.convertLong(map.get(ThreadDumpBase.DUMP_TIME_INDEX));

		// time에 대한 key 생성
		map.put(generateKeyIndex, uniqueKey.generate(time));

		// 대응되는 날짜 생성
		map.put(generateDateIndex, DateUtil.getFormatDate(timeFormat, time));

		// 대응되는 일자 생성
		map
				.put(generateYMDIndex, DateUtil.getFormatDate(
						DateUtil.YYYYMMDD, time));

	}

	/**
	 * 01.initailize service
	 */
	@ValidationMethod
	public final void validateThreadDumpExtractInfo() {

		if (timeStamp != null) {
			// A set time-stamp replaces the shared DateUtil.common_time for this bean only. An
			// invalid pattern makes SimpleDateFormat throw IllegalArgumentException during
			// validation.
			timeFormat = new SimpleDateFormat(timeStamp);
		}
	}

	/**
	 * 쓰레드 수행시간의 날짜 서식
	 */
	@MemberField(elementName = "time-stamp")
	String timeStamp = null;

	/**
	 * 생성 키 index명
	 */
	@MemberField(elementName = "generate-key-index")
	String generateKeyIndex = "MONITOR_KEY";

	/**
	 * 쓰레드 수행시간 index명
	 */
	@MemberField(elementName = "generate-date-index")
	String generateDateIndex = "MONITOR_TIME";

	/**
	 * 쓰레드 수행일자
	 */
	@MemberField(elementName = "generate-ymd-index")
	String generateYMDIndex = "MONITOR_YMD";

}
