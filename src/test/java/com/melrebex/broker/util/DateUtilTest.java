/*
 * Checks month stepping in DateUtil and the monthly table-name format built on it.
 */
package com.melrebex.broker.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

	private static long at(String time) {
		return DateUtil.toLong(DateUtil.common_time, time);
	}

	@Test
	public void monthStepsAndMonthlyTableNames() {
		// Stepping forward from January 31 clamps to February 29, since 2024 is a leap year, and
		// keeps the time of day; stepping back from March 31 clamps the same way.
		assertEquals("2024-02-29 23:59:59", DateUtil.getCommonTime(DateUtil.afterMonth(at("2024-01-31 23:59:59"))));
		assertEquals("2024-02-29 00:00:00", DateUtil.getCommonTime(DateUtil.beforeMonth(at("2024-03-31 00:00:00"))));
		// Across the year boundary, December 15 moves forward to January 15, and January 1 moves
		// back to December 1.
		assertEquals("2024-01-15 12:00:00", DateUtil.getCommonTime(DateUtil.afterMonth(at("2023-12-15 12:00:00"))));
		assertEquals("2023-12-01 00:00:00", DateUtil.getCommonTime(DateUtil.beforeMonth(at("2024-01-01 00:00:00"))));

		// the table-name pattern of module_mysql.xml, as ResourceTableInfo and SmsLogMigrationTask format it
		SimpleDateFormat format = DateUtil.getDateFormat("'EM_LOG_'yyyyMM");
		// One second before the new year, the formatted month is 202312, and one month later the
		// pattern gives the name ending 202401.
		long newYearsEve = at("2023-12-31 23:59:59");
		assertEquals("EM_LOG_202312", DateUtil.getFormatDate(format, newYearsEve));
		assertEquals("EM_LOG_202401", DateUtil.afterMonth(format, newYearsEve));
		assertEquals("202312", DateUtil.getFormatDate(DateUtil.getDateFormat("yyyyMM"), newYearsEve));
	}
}
