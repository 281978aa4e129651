/*
 * Log4j appender that hands events to one background daemon thread, which formats each one and
 * writes it to a file named from the base path plus the current time in the date pattern, so a new
 * file opens whenever that suffix changes. append() starts the worker on first use and pushes into
 * a queue shared under its own lock. The worker drains that queue, waiting up to one second when
 * it is empty. activateOptions must build the date format before any write. When no file can be
 * opened, lines go to standard output.
 */
package com.melrebex.broker.logging.log4j;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public final class DateRotateAppender extends AppenderSkeleton implements Runnable {

	SimpleDateFormat sdf = null;
	String sWorkingFilename = null;
	Writer writer = null;

	public boolean requiresLayout() {
		return true;
	}

	private final LinkedList<LoggingEvent> queue = new LinkedList<LoggingEvent>();

	protected final void append(LoggingEvent event) {
		checkWorker();
		synchronized (queue) {
			// Oldest events are dropped first, so the queue never holds more than 101 events: at
			// 101 one is removed before the new one is added.
			while (queue.size() > 100) {
				queue.removeFirst();
			}
			queue.addLast(event);
			queue.notifyAll();
		}
	}

	private final LoggingEvent popupLog() {
		synchronized (queue) {
			if (queue.size() > 0) {
				return queue.removeFirst();
			} else {
				return null;
			}
		}
	}

	private boolean processLog() {
		LoggingEvent event = popupLog();
		if (event == null) {
			// False means the queue was empty, which makes run() wait.
			return false; // no process
		}
		try {
			String log = layout.format(event);
			// Null means no pattern or no open file; the line then goes to standard output without
			// throwable lines.
			Writer writer = rollOver();
			if (writer == null) {
				System.out.println(log);
				return true;
			}
			this.writer.write(log);
			// Stack trace lines are written here only when the layout leaves them out, each
			// followed by the line separator.
			if (layout.ignoresThrowable()) {
				String[] s = event.getThrowableStrRep();
				if (s != null) {
					int len = s.length;
					for (int i = 0; i < len; i++) {
						this.writer.write(s[i]);
						this.writer.write(Layout.LINE_SEP);
					}
				}
			}
			this.writer.flush();
		} catch (Exception e) {
			errorHandler.error("append error", e, -1, event);
		}
		return true;
	}

	Thread worker = null;

	/**
	 * Holding the queue lock makes concurrent first appends start only one worker.
	 */
	private final void checkWorker() {
		synchronized (queue) {
			if (worker != null) {
				return;
			}
			worker = new Thread(this, "log4j-processor");
			worker.setDaemon(true);
			aliveWorker = true;
			worker.start();
		}

	}

	boolean aliveWorker = false;

	public final void run() {
		while (aliveWorker) {
			if (!processLog()) {
				synchronized (queue) {
					try {
						queue.wait(1000L);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Clearing the thread lets a later append start a new worker after close().
		worker = null;
	}

	public void close() {
		ObjectFinalizer.close(writer);
		aliveWorker = false;
		synchronized (queue) {
			// Wakes a waiting worker so it sees the cleared flag without waiting out the
			// one-second timeout.
			queue.notifyAll();
		}
	}

	public final void activateOptions() {
		if (sdf == null) {
			sdf = new SimpleDateFormat(datePattern);
		}
	}

	private final String getCurrentName() {
		return new StringBuilder(String.valueOf(file)).append(getFormatDate(sdf, System.currentTimeMillis())).toString();
	}

	private static final Date myDate = new Date();

	/**
	 * One shared Date is reused under its lock, which also serializes calls on the format.
	 */
	static final String getFormatDate(SimpleDateFormat format, long time) {
		String f;
		synchronized (myDate) {
			myDate.setTime(time);
			f = format.format(myDate);
		}
		return f;
	}

	Writer rollOver() {
		if (datePattern == null) {
			errorHandler.error("Missing DatePattern option in rollOver().");
			return null;
		}
		String datedFilename = getCurrentName();
		// An unchanged name means the same date suffix, so the open writer is reused.
		if (writer != null && sWorkingFilename != null && sWorkingFilename.equals(datedFilename)) {
			return writer;
		}
		// close current file and open the one for the current date
		return switchTargetFile(datedFilename);
	}

	final Writer switchTargetFile(String change) {

		ObjectFinalizer.close(writer);

		sWorkingFilename = change;
		try {
			// The override silently skips null strings.
			writer = new OutputStreamWriter(new FileOutputStream(IOUtil.getPathValidateFile(null, sWorkingFilename), append), encoding) {
				public void write(String str) throws IOException {
					if (str != null) {
						super.write(str);
					}
				}
			};
		} catch (Exception thw) {
			System.out.println(new StringBuilder("log4j >> ").append(thw.toString()).toString());
			errorHandler.error(new StringBuilder("open target file error:").append(change).toString(), thw, -1);
			ObjectFinalizer.close(writer);
			// With the writer null, the next event retries opening the file.
			writer = null;
		}

		return writer;
	}

	String file = null;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	String encoding = Constant.FILE_ENCODING;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	boolean append = true;

	public boolean getAppend() {
		return append;
	}

	public void setAppend(boolean flag) {
		append = flag;
	}

	/**
	 * The quoted dot makes a base file "app.log" become "app.log." followed by year-month-day.
	 */
	private String datePattern = "'.'yyyy-MM-dd";

	public final String getDatePattern() {
		return datePattern;
	}

	public final void setDatePattern(String pattern) {
		this.datePattern = pattern;
	}

}
