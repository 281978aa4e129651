/*
 * A log4j file appender that writes straight into a dated file, the base name plus the current
 * time formatted with the date pattern, and switches files when that name changes, checking at
 * most once a minute. activateOptions keeps the configured name as the base and reopens onto the
 * dated name in append mode; rollOver later closes the file and opens the next dated one.
 */
package com.melrebex.broker.logging.log4j;

import com.melrebex.broker.lang.Constant;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public final class Log4jDateFixedAppender extends FileAppender {

	public Log4jDateFixedAppender() {
		System.out.println();
	}

	public Log4jDateFixedAppender(Layout layout, String filename, String datePattern) throws IOException {
		super(layout, filename, true);
		this.datePattern = datePattern;
		activateOptions();
		this.setEncoding(Constant.FILE_ENCODING);
	}

	/**
	 * Kept apart because setFile replaces fileName with the dated name, which would otherwise
	 * compound on each rotation.
	 */
	String baseName = null;
	SimpleDateFormat sdf = null;
	String scheduledFilename = null;

	@Override
	public void activateOptions() {
		super.activateOptions();
		if (datePattern != null && fileName != null) {
			baseName = new String(fileName);
			sdf = new SimpleDateFormat(datePattern);
			scheduledFilename = getCurrentName();
			// just append(start) current file
			try {
				// Append mode, so a restart within the same period continues the existing dated
				// file.
				this.setFile(scheduledFilename, true, bufferedIO, bufferSize);
			} catch (IOException e) {
				errorHandler.error(new StringBuilder("setFile(").append(fileName).append(", false) call failed.").toString());
			}
		} else {
			LogLog.error(new StringBuilder("Either File or DatePattern options are not set for appender [").append(name).append("].").toString());
		}
	}

	private final String getCurrentName() {
		return new StringBuilder(String.valueOf(baseName)).append(getFormatDate(sdf, System.currentTimeMillis())).toString();
	}

	private static final Date myDate = new Date();

	/**
	 * The lock on the shared Date also serialises use of the non-thread-safe format.
	 */
	public static final String getFormatDate(SimpleDateFormat format, long time) {
		String f;
		synchronized (myDate) {
			myDate.setTime(time);
			f = format.format(myDate);
		}
		return f;
	}

	public synchronized void doAppend(LoggingEvent event) {
		super.doAppend(event);
	}

	public void append(LoggingEvent event) {
		// dummy
	}

	void rollOver() {
		if (datePattern == null) {
			errorHandler.error("Missing DatePattern option in rollOver().");
			return;
		}
		String datedFilename = getCurrentName();
		if (scheduledFilename.equals(datedFilename)) {
			return;
		}
		// close current file and switch to datedFilename
		this.closeFile();
		File target = new File(datedFilename);
		// An existing file for the new period is deleted first, so it starts empty rather than
		// being appended to.
		if (target.exists()) {
			target.delete();
		}
		try {
			// This will also close the file. This is OK since multiple
			// close operations are safe.
			this.setFile(datedFilename, true, bufferedIO, bufferSize);
		} catch (IOException e) {
			errorHandler.error(new StringBuilder("setFile(").append(fileName).append(", false) call failed.").toString());
		}
		scheduledFilename = datedFilename;
	}

	long nextCheck = System.currentTimeMillis() - 1;

	/**
	 * Throttles rollOver to once per 60000 ms, starting with the first event because nextCheck
	 * begins in the past.
	 */
	protected void subAppend(LoggingEvent event) {
		long n = System.currentTimeMillis();
		if (n >= nextCheck) {
			nextCheck = n + 60000L;
			try {
				rollOver();
			} catch (Throwable ioe) {
				LogLog.error("rollOver() failed.", ioe);
			}
		}
		super.subAppend(event);
	}

	private String datePattern = "'.'yyyy-MM-dd";

	public final String getDatePattern() {
		return datePattern;
	}

	public final void setDatePattern(String pattern) {
		this.datePattern = pattern;
	}

}
