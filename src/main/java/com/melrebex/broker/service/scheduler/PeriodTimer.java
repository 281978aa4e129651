/*
 * Decides, minute by minute, whether a time matches a pattern of allowed months, days of month,
 * weekdays, hours and minutes. validatePeriodTimer turns the comma-separated pattern strings into
 * bit masks, with one bit per allowed value taken from the lookup tables that the static block
 * fills. It also parses the optional start and end timestamps. isOnTime then splits a millisecond
 * time into calendar fields and tests each field against its mask, while isFinish compares the
 * time with the end time. Every mask starts at 0, so validation must run before isOnTime can
 * return true.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.SimpleStringTokenizer;

import java.util.Calendar;

public final class PeriodTimer extends TimerAdapter {

	private static final boolean INNER_DEBUG = false;

	/**
	 * All 64 bits are set, so a minute mask with this value matches every minute index.
	 */
	private static final long LONG_FULL_SET = -1L;

	/**
	 * All 32 bits are set; this is the every-value mask for month, week, day and hour, and it is
	 * also passed as the negative argument that makes each setter select that mask.
	 */
	private static final int INT_FULL_SET = -1;

	/**
	 * Entry i holds 1 << i; setMonth only stores months 1 and up, and isOnTime shifts Calendar's
	 * month to start at 1, so bit 0 is never tested.
	 */
	public static final int[] MONTH_BITSET = new int[13];
	public static final int MONTH_BITSET_LENGTH = MONTH_BITSET.length;

	/**
	 * Days of month (1 to 31) and hours (0 to 23) share this table because both fit in the 32 bits
	 * of an int.
	 */
	public static final int[] DAY_HOUR_BITSET = new int[32];
	public static final int DAY_HOUR_BITSET_LENGTH = DAY_HOUR_BITSET.length;

	/**
	 * This table holds longs because 60 minute bits do not fit in an int; minute 30 maps to 1L <<
	 * 30.
	 */
	public static final long[] MINUTE_BITSET = new long[60];
	public static final int MINUTE_BITSET_LENGTH = MINUTE_BITSET.length;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
	 */
	public static final int[] WEEK_BITSET = new int[8];
	public static final int WEEK_BITSET_LENGTH = WEEK_BITSET.length;

	/**
	 * The cycle masks are built up by the setters; while a mask is 0, every time fails that
	 * field's check.
	 */
	int cycleMonth = 0;
	int cycleWeek = 0;
	int cycleDay = 0;
	int cycleHour = 0;
	long cycleMinute = 0L;
	/**
	 * Zero means no lower bound, because isOnTime only rejects a time when startTime is greater
	 * than it.
	 */
	long startTime = 0L;
	/**
	 * Zero means no end, because isFinish requires endTime to be positive.
	 */
	long endTime = 0L;

	public PeriodTimer() {
		onBitwize((byte) 1);
	}

	@Override
	public boolean isOnTime(long current) {
		if (currentTime == current)
			return false;

		if (startTime > current)
			return false;

		int month = -1;
		int day = -1;
		int hour = -1;
		int min = -1;
		int week = -1;
		// The calendar is shared; locking around the set-then-read keeps another thread from
		// moving its time between setTimeInMillis and the get calls, and validatePeriodTimer locks
		// on the same object.
		synchronized (calendar) {
			calendar.setTimeInMillis(current);
			// Calendar.MONTH starts at 0, so adding 1 makes January read MONTH_BITSET[1], matching
			// the 1-to-12 values that setMonth stores.
			month = calendar.get(Calendar.MONTH) + 1;
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			min = calendar.get(Calendar.MINUTE);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			week = calendar.get(Calendar.DAY_OF_WEEK);
		}
		// Each check ANDs a mask with the single bit of the current field. With minuteStr "0,30"
		// the mask is (1L<<0)|(1L<<30), so minute 30 gives a nonzero result and passes, while
		// minute 15 gives 0 and returns false.
		if ((cycleMinute & MINUTE_BITSET[min == 60 ? 0 : min]) == 0L) {
			return false;
		}

		if ((cycleHour & DAY_HOUR_BITSET[hour == 24 ? 0 : hour]) == 0) {
			return false;
		}

		if ((cycleDay & DAY_HOUR_BITSET[day]) == 0) {
			return false;
		}

		if ((cycleWeek & WEEK_BITSET[week]) == 0) {
			return false;
		}

		if ((cycleMonth & MONTH_BITSET[month]) == 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isFinish(long current) {
		// Only a positive endTime earlier than current counts as finished; an endTime equal to
		// current is not finished yet.
		if ((endTime > 0L) && (endTime < current))
			return true;
		else
			return false;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getNextTime() {
		// Always -1; the periodic loop in TaskInvoker stops after one run when getNextTime returns
		// zero or less.
		return -1L;
	}

	/**
	 * A negative month replaces the mask with all bits. A value from 1 to MONTH_BITSET_LENGTH ORs
	 * one more bit into the existing mask, so repeated calls add up. Zero and larger values throw,
	 * and validatePeriodTimer catches the throw and logs it as a warning.
	 */
	void setMonth(int month) {
		if (month < 0) {
			cycleMonth = INT_FULL_SET;
			return;
		} else if ((month > 0) && (month <= MONTH_BITSET_LENGTH)) {
			cycleMonth |= MONTH_BITSET[month];
		} else {
			throw new RuntimeException(ResourceContext.getBundledMessage("TimeCheck.setMonth.error"));
		}
	}

	/**
	 * Converts the 1-based month used in this class to Calendar's 0-based MONTH; for example, 3
	 * becomes 2.
	 */
	public static final void setMonth(Calendar calendar, int month) {
		calendar.set(Calendar.MONTH, month - 1);
	}

	/**
	 * Works like setMonth, with values in Calendar.DAY_OF_WEEK numbering.
	 */
	void setWeek(int week) {
		if (week < 0) {
			cycleWeek = INT_FULL_SET;
			return;
		} else if ((week > 0) && (week <= WEEK_BITSET_LENGTH)) {
			cycleWeek |= WEEK_BITSET[week];
		} else {
			throw new RuntimeException(ResourceContext.getBundledMessage("TimeCheck.setWeek.error"));
		}
	}

	public static final void setWeek(Calendar calendar, int week) {
		calendar.set(Calendar.DAY_OF_WEEK, week);
	}

	void setDay(int day) {
		if (day < 0) {
			cycleDay = INT_FULL_SET;
			return;
		} else if ((day > 0) && (day <= DAY_HOUR_BITSET_LENGTH)) {
			cycleDay |= DAY_HOUR_BITSET[day];
		} else {
			throw new RuntimeException(ResourceContext.getBundledMessage("TimeCheck.setDay.error"));
		}
	}

	public static final void setDay(Calendar calendar, int day) {
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

	/**
	 * Unlike month, week and day, hour 0 is accepted here, and hour 24 is stored as bit 0, the
	 * same bit as hour 0.
	 */
	final void setHour(int hour) {
		if (hour < 0) {
			cycleHour = INT_FULL_SET;
			return;
		} else if ((hour >= 0) && (hour <= DAY_HOUR_BITSET_LENGTH)) {
			cycleHour |= DAY_HOUR_BITSET[hour == 24 ? 0 : hour];
		} else {
			throw new RuntimeException(ResourceContext.getBundledMessage("TimeCheck.setHour.error"));
		}
	}

	public static final void setHour(Calendar calendar, int hour) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
	}

	/**
	 * Follows the same rules as setHour: minute 60 folds onto bit 0, and a negative value selects
	 * the full long mask.
	 */
	final void setMinute(int minute) {
		if (minute < 0) {
			cycleMinute = LONG_FULL_SET;
			return;
		} else if ((minute >= 0) && (minute <= MINUTE_BITSET_LENGTH)) {
			cycleMinute |= MINUTE_BITSET[minute == 60 ? 0 : minute];
		} else {
			throw new RuntimeException(ResourceContext.getBundledMessage("TimeCheck.setMinute.error"));
		}
	}

	public static final void setMinute(Calendar calendar, int minute) {
		calendar.set(Calendar.MINUTE, minute);
	}

	@Override
	public String toString() {
		StringBuffer buffer = null;
		try {
			// The buffer is borrowed from ResourceContext and handed back in finally, even when
			// building the text throws.
			buffer = ResourceContext.getAppendable();

			buffer.append("PeriodTimer:");
			buffer.append(DateUtil.getCommonTime(getCurrentTime()));

			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	@MemberField(elementName = "month")
	String monthStr = null;

	@MemberField(elementName = "day")
	String dayStr = null;

	@MemberField(elementName = "week")
	String weekStr = null;

	@MemberField(elementName = "hour")
	String hourStr = null;

	@MemberField(elementName = "minute")
	String minuteStr = null;

	@MemberField(elementName = "start-time")
	String startTimeStr = null;

	@MemberField(elementName = "end-time")
	String endTimeStr = null;

	public void setMinuteStr(String minuteStr) {
		this.minuteStr = minuteStr;
	}

	public void setMonthStr(String monthStr) {
		this.monthStr = monthStr;
	}

	public void setDayStr(String dayStr) {
		this.dayStr = dayStr;
	}

	public void setWeekStr(String weekStr) {
		this.weekStr = weekStr;
	}

	public void setHourStr(String hourStr) {
		this.hourStr = hourStr;
	}

	/**
	 * Each of the five strings is split on commas. Blank tokens are skipped, "*" selects every
	 * value and stops reading that string, and a null string also selects every value. A token
	 * that fails to parse, or that its setter rejects, is logged and the rest still apply, so
	 * "1,x,3" still sets months 1 and 3.
	 */
	@ValidationMethod
	public final void validatePeriodTimer() {
		// 月設定
		SimpleStringTokenizer token = null;
		try {
			// One tokenizer is reused for all five strings through parse, and it is closed in
			// finally whatever happens in the loops.
			token = SimpleStringTokenizer.getInstance();

			if (monthStr != null) {
				token.parse(monthStr, ",");
				for (; token.hasMoreTokens();) {
					String elm = token.nextToken().trim();
					if (elm.length() == 0)
						continue;

					// A "*" that follows other values still gives the full set, because the setter
					// replaces the mask; tokens after it are never read.
					if (elm.equals("*")) {
						setMonth(INT_FULL_SET);
						break;
					}

					try {
						setMonth(Integer.parseInt(elm));
					} catch (Exception e) {
						CommonLogGW.warn(ResourceContext.getBundledMessage("TimeCheck.init.error", "month"), e);
					}
				}
			} else {
				setMonth(INT_FULL_SET);
			}

			// 日付設定
			if (dayStr != null) {
				token.parse(dayStr, ",");
				for (; token.hasMoreTokens();) {
					String elm = token.nextToken().trim();
					if (elm.length() == 0)
						continue;

					if (elm.equals("*")) {
						setDay(INT_FULL_SET);
						break;
					}

					try {
						setDay(Integer.parseInt(elm));
					} catch (Exception e) {
						CommonLogGW.warn(ResourceContext.getBundledMessage("TimeCheck.init.error", "day"), e);
					}
				}
			} else {
				setDay(INT_FULL_SET);
			}

			// 曜日
			if (weekStr != null) {
				token.parse(weekStr, ",");
				for (; token.hasMoreTokens();) {
					String elm = token.nextToken().trim();
					if (elm.length() == 0)
						continue;

					if (elm.equals("*")) {
						setWeek(INT_FULL_SET);
						break;
					}

					try {
						setWeek(Integer.parseInt(elm));
					} catch (Exception e) {
						CommonLogGW.warn(ResourceContext.getBundledMessage("TimeCheck.init.week.error"), e);
					}
				}
			} else {
				setWeek(INT_FULL_SET);
			}

			// 時
			if (hourStr != null) {
				token.parse(hourStr, ",");
				for (; token.hasMoreTokens();) {
					String elm = token.nextToken().trim();
					if (elm.length() == 0)
						continue;

					if (elm.equals("*")) {
						setHour(INT_FULL_SET);
						break;
					}

					try {
						setHour(Integer.parseInt(elm));
					} catch (Exception e) {
						CommonLogGW.warn(ResourceContext.getBundledMessage("TimeCheck.init.hour.error"), e);
					}
				}
			} else {
				setHour(INT_FULL_SET);
			}

			// 分
			if (minuteStr != null) {
				token.parse(minuteStr, ",");
				for (; token.hasMoreTokens();) {
					String elm = token.nextToken().trim();
					if (elm.length() == 0)
						continue;

					if (elm.equals("*")) {
						setMinute(INT_FULL_SET);
						break;
					}

					try {
						setMinute(Integer.parseInt(elm));
					} catch (Exception e) {
						CommonLogGW.warn(ResourceContext.getBundledMessage("TimeCheck.init.minute.error"), e);
					}
				}
			} else {
				setMinute(INT_FULL_SET);
			}

		} finally {
			ObjectFinalizer.close(token);
			token = null;
		}

		// The timestamp is used only when it is exactly 14 characters: four digits of year, then
		// two digits each of month, day, hour, minute and second. Any other length is ignored and
		// startTime keeps its value; a parse failure is logged with the same result.
		if ((startTimeStr != null) && (startTimeStr.length() == 14)) {
			try {
				int year = Integer.parseInt(startTimeStr.substring(0, 4));
				int month = Integer.parseInt(startTimeStr.substring(4, 6));
				int date = Integer.parseInt(startTimeStr.substring(6, 8));
				int hourOfDay = Integer.parseInt(startTimeStr.substring(8, 10));
				int minute = Integer.parseInt(startTimeStr.substring(10, 12));
				int second = Integer.parseInt(startTimeStr.substring(12, 14));

				// Uses the same lock as isOnTime because both change the shared calendar.
				synchronized (calendar) {
					// Calendarの月は0始まり
					calendar.set(year, month - 1, date, hourOfDay, minute, second);
					startTime = calendar.getTimeInMillis();
				}
			} catch (Throwable thw) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("init.error", "start time"), thw);
			}
		}

		// The end timestamp uses the same layout; if it is absent or malformed, endTime stays 0
		// and isFinish never reports the timer finished.
		if ((endTimeStr != null) && (endTimeStr.length() == 14)) {
			try {
				int year = Integer.parseInt(endTimeStr.substring(0, 4));
				int month = Integer.parseInt(endTimeStr.substring(4, 6));
				int date = Integer.parseInt(endTimeStr.substring(6, 8));
				int hourOfDay = Integer.parseInt(endTimeStr.substring(8, 10));
				int minute = Integer.parseInt(endTimeStr.substring(10, 12));
				int second = Integer.parseInt(endTimeStr.substring(12, 14));

				synchronized (calendar) {
					// Calendarの月は0始まり
					calendar.set(year, month - 1, date, hourOfDay, minute, second);
					endTime = calendar.getTimeInMillis();
				}
			} catch (Throwable thw) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("init.error", "end time"), thw);
			}
		}
	}

	static {
		// Builds the tables once, when the class loads: index i gets 1 << i. DAY_HOUR_BITSET[31]
		// is therefore the int sign bit, and MINUTE_BITSET shifts 1L to reach past bit 31.
		for (int i = 0; i < MONTH_BITSET.length; i++) {
			MONTH_BITSET[i] = 0x1 << i;
		}
		for (int i = 0; i < DAY_HOUR_BITSET.length; i++) {
			DAY_HOUR_BITSET[i] = 0x1 << i;
		}
		for (int i = 0; i < MINUTE_BITSET.length; i++) {
			MINUTE_BITSET[i] = 0x1L << i;
		}
		for (int i = 0; i < WEEK_BITSET.length; i++) {
			WEEK_BITSET[i] = 0x1 << i;
		}
	}
}
