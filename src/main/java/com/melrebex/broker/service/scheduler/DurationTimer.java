/*
 * Times a daily window given as HHmm start and end strings. isOnTime formats the current time as
 * HHmm and checks that it lies strictly inside the window. Validation parses both ends, rejects
 * equal values and records whether the window runs forward or wraps past midnight.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.DateUtil;

import java.text.SimpleDateFormat;

/**
 * <p>
 * 시작 시간 부터 끝시간까지 동작을 수행해야 하는 작업들을 위한 Duration Timer
 */

public final class DurationTimer extends TimerAdapter {

	public static final SimpleDateFormat format = new SimpleDateFormat("HHmm");

	public DurationTimer() {
		offBitwize(PATTERN_FLAG);
	}

	public long getStartTime() {
		return 0;
	}

	public long getEndTime() {
		return 0;
	}

	public long getNextTime() {
		return 0;
	}

	public boolean isFinish(long current) {
		return false;
	}

	public boolean isOnTime(long current) {
		// For example, start 2200 and end 0600 make forward false. Then 2330 passes through iStart
		// < time, 0500 passes through iEnd > time, and 1200 fails both. The end points themselves
		// are excluded.
		int time = Integer.parseInt(DateUtil.getFormatDate(format, current));
		// a range with start after end wraps past midnight
		return (forward ? (iStart < time && iEnd > time) : (iStart < time || iEnd > time));
	}

	// specified attribute -----------------------

	boolean forward = true;

	int iStart = -1;

	int iEnd = -1;

	@ValidationMethod
	public final void validateDurationTimer() {
		iStart = Integer.parseInt(start);
		iEnd = Integer.parseInt(end);
		if (iStart == iEnd) {
			throw new RuntimeException(ResourceContext.getBundledMessage("start.and.end.time.invalid", start, end));
		}
		forward = iStart < iEnd;
	}

	@MemberField(elementName = "start", nullable = false)
	String start = null;

	@MemberField(elementName = "end", nullable = false)
	String end = null;
}
