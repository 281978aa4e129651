package com.melrebex.broker.util;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.log4j.Log4jDateFixedAppender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shared date formats, date formatting and minute/month arithmetic.<br>
 * (Thread-Safe all API: the shared formats are only used under the lock of
 * the formatting helper, or copied.)
 */
public final class DateUtil {

	public static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

	public static final SimpleDateFormat serial_time = new SimpleDateFormat("yyyyMMddHHmmss");

	public static final SimpleDateFormat full_serial_time = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	public static final SimpleDateFormat common_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final SimpleDateFormat full_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static final long MINUTE = 60 * 1000L;

	/**
	 * Returns a new, unshared instance on every call, so callers need no lock to use it.
	 */
	public static final SimpleDateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	public static final String getFormatDate(SimpleDateFormat format, long time) {
		return Log4jDateFixedAppender.getFormatDate(format, time);
	}

	public static final String getFormatDate(SimpleDateFormat format) {
		return getFormatDate(format, System.currentTimeMillis());
	}

	public static final String getFormatDate(String pattern) {
		return getFormatDate(getDateFormat(pattern));
	}

	/**
	 * Reformats a serial time string.
	 * 
	 * @param pattern
	 *            output pattern
	 * @param time
	 *            serial time (yyyyMMddHHmmssSSS or a leading part of it, e.g.
	 *            yyyyMMdd)
	 */
	public static final String getFormatDate(String pattern, String time) {
		// Takes the prefix of yyyyMMddHHmmssSSS that is as long as the input, so an 8-character
		// time is read with yyyyMMdd and a 14-character one with yyyyMMddHHmmss. An input longer
		// than 17 characters makes substring throw.
		String serial = full_serial_time.toPattern().substring(0, time.length());
		return getFormatDate(getDateFormat(pattern), toLong(getDateFormat(serial), time));
	}

	/**
	 * Parses the time string with (a copy of) the format.
	 */
	public static final long toLong(SimpleDateFormat format, String time) {
		try {
			// Parses with a fresh copy of the pattern, so the shared format is never used
			// concurrently here. A parse failure becomes an IllegalArgumentException naming both
			// pattern and input.
			return getDateFormat(format.toPattern()).parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(ResourceContext.getBundledMessage(
					"date.parse.error", format.toPattern(), time), e);
		}
	}

	public static final String getCommonTime() {
		return getCommonTime(System.currentTimeMillis());
	}

	public static final String getCommonTime(long time) {
		return getFormatDate(common_time, time);
	}

	public static final String getFullTime(long time) {
		return getFormatDate(full_time, time);
	}

	public static final String getSerialTime() {
		return getFormatDate(serial_time);
	}

	/**
	 * @return the start of the minute of the time
	 */
	public static final long currentMinite(long time) {
		// Floors to the minute: 125000 ms gives 120000.
		return time - (time % MINUTE);
	}

	/**
	 * @return the start of the minute after the time
	 */
	public static final long nextMinite(long time) {
		// A time already on a boundary still moves on: 120000 gives 180000.
		return currentMinite(time) + MINUTE;
	}

	/**
	 * @return the same time one calendar month later
	 */
	public static final long afterMonth(long time) {
		return addMonth(time, 1);
	}

	public static final String afterMonth(SimpleDateFormat format, long time) {
		return getFormatDate(format, afterMonth(time));
	}

	/**
	 * @return the same time one calendar month earlier
	 */
	public static final long beforeMonth(long time) {
		return addMonth(time, -1);
	}

	/**
	 * Uses the default time zone and calendar. When the target month is shorter, Calendar clamps
	 * the day, so the 31st moved into a 30-day month lands on the 30th.
	 */
	private static final long addMonth(long time, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, amount);
		return calendar.getTimeInMillis();
	}
}
