/*
 * Drives periodic tasks and can block an except-time window given as HHMM~HHMM. getNextTime
 * returns the milliseconds to wait, or -1 inside a rejected window. FIXED_PERIOD_PATTERN aligns to
 * the registered time plus whole periods, while FIXED_DELAY_PATTERN simply returns the period.
 * Validation parses the except time once into the bounds and the inversion flag that isRejectTime
 * uses.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.DateUtil;

import java.text.SimpleDateFormat;

/**
 * <p>
 * 주기적으로 해당 작업을 수행하여야하는 정보에 대한 타이머
 */
public final class HeartBeatTimer extends TimerAdapter {

	// 출력 형식 상수
	public static final SimpleDateFormat simple_format = new SimpleDateFormat("HHmm");

	/**
	 * 미리 정의된 상제 주기
	 */
	public static final short FIXED_PERIOD_PATTERN = 0;

	/**
	 * 이전 작업이 모두 종료된 시점부터 정해진 대기시간을 수행후 다시 작업을 시작한다.
	 */
	public static final short FIXED_DELAY_PATTERN = 1;

	public HeartBeatTimer() {
		offBitwize(PATTERN_FLAG);
	}

	public long getEndTime() {
		return -1L;
	}

	public long getStartTime() {
		return -1L;
	}

	public boolean isFinish(long current) {
		return false;
	}

	public boolean isOnTime(long current) {
		if (rejectFlag && isRejectTime(current)) {
			return false;
		}
		return true;
	}

	public long getNextTime() {
		long now = System.currentTimeMillis();

		// 수행 거절 시간대 정보 확인
		if (rejectFlag && isRejectTime(now)) {
			return -1;
		}

		switch (pattern) {
		case FIXED_PERIOD_PATTERN:
			// For example, with currentTime 1000, period 300 and now 1750, the steps are 1300,
			// 1600 and then 1900, the first value not below now, so 150 is returned.
			long returnValue = currentTime + period;
			while (returnValue < now) {
				returnValue += period;
			}
			return returnValue - now;

		case FIXED_DELAY_PATTERN:
			return period;
		default:
			throw new RuntimeException(ResourceContext.getBundledMessage("unregist.heart.beat.type", String.valueOf(pattern)));
		}
	}

	// 특정 시간대 작업 중지를 위한 부가정보
	boolean rejectFlag = false;

	boolean caseRangeValid = true;

	int exceptStartTime = -1;

	int exceptEndTime = -1;

	/**
	 * 해당 작업을 수행 할 수 없는 시간대 정보를 반환한다.
	 */
	private final boolean isRejectTime(long current) {
		// Negative bounds mean no except time was parsed, so nothing is rejected.
		if (exceptStartTime < 0 || exceptEndTime < 0) {
			return false;
		}

		String checkTime = DateUtil.getFormatDate(simple_format, current);
		int iTime = Integer.parseInt(checkTime);
		boolean intime = false;
		if (exceptStartTime <= iTime && iTime <= exceptEndTime) {
			intime = true;
		} else {
			intime = false;
		}
		return caseRangeValid ? !intime : intime;
	}

	/**
	 * Borrows a pooled buffer and hands it back in finally, even if formatting throws.
	 */
	public String toString() {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append("HeartBeatTimer:");
			buffer.append(DateUtil.getCommonTime(getCurrentTime()));
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	public final long getPeriod() {
		return period;
	}

	public final void setPeriod(long period) {
		this.period = period;
	}

	@ValidationMethod
	public final void validationHeartBeatTimer() {
		// Reset first, so a missing except time leaves rejection off.
		rejectFlag = false;

		if (exceptTime == null) {
			return;
		}

		int idx = exceptTime.indexOf('~');
		if (idx < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("invalid.except.time", exceptTime));
		}
		int from = 0;
		int to = 0;
		try {
			from = Integer.parseInt(exceptTime.substring(0, idx).trim());
			to = Integer.parseInt(exceptTime.substring(idx + 1).trim());
		} catch (Throwable thw) {
			throw new RuntimeException(ResourceContext.getBundledMessage("invalid.except.time.parse.error", exceptTime), thw);
		}

		// For 0900~1800, from < to, so times from 0900 to 1800 inclusive are rejected. For
		// 2200~0600, the bounds are swapped to 0600..2200 and caseRangeValid rejects times outside
		// that range, meaning after 2200 or before 0600. The times 0600 and 2200 themselves fall
		// in range and are therefore allowed.
		if (from == to) {
			throw new RuntimeException(ResourceContext.getBundledMessage("invalid.except.time", exceptTime));
		} else if (from < to) {
			caseRangeValid = false;
			exceptStartTime = from;
			exceptEndTime = to;
		} else {
			caseRangeValid = true;
			exceptStartTime = to;
			exceptEndTime = from;
		}
		rejectFlag = true;
	}

	// Attributes
	
	@MemberField(elementName = "period", nullable = false)
	long period = 0L;

	@MemberField(elementName = "pattern", nullable = false)
	short pattern = FIXED_DELAY_PATTERN;

	/**
	 * 제외 시간대 attribute (HHMM~HHMM format)
	 */
	@MemberField(elementName = "except-time")
	String exceptTime = null;
}
