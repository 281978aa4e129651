/*
 * A log4j file appender that, at most once a minute, checks whether the current time formatted
 * with the date pattern has left the period the live file belongs to. When it has, it closes the
 * file, renames it to the base name plus the old period suffix, reopens the base name and gzips
 * the renamed file on a separate thread. scheduledFilename holds the name the live file receives
 * at its next rotation and is seeded from the file's last-modified time, so a file left over from
 * an earlier period is rotated at the first check. The static helpers validate files, copy a
 * stream and close quietly for the compression thread.
 */
package com.melrebex.broker.logging.log4j;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public final class Log4jCompressGzipAppender extends FileAppender {

	public Log4jCompressGzipAppender() {
	}

	public Log4jCompressGzipAppender(Layout layout, String filename, String datePattern) throws IOException {
		super(layout, filename, true);
		this.datePattern = datePattern;
		activateOptions();
	}

	SimpleDateFormat sdf = null;
	String scheduledFilename = null;

	public void activateOptions() {
		super.activateOptions();
		if (datePattern != null && fileName != null) {
			File file = new File(fileName);
			sdf = new SimpleDateFormat(datePattern);
			// Uses the file's last-modified time, not now, so the suffix describes the period of
			// data already in the file.
			scheduledFilename = new StringBuilder(String.valueOf(fileName)).append(getFormatDate(sdf, file.lastModified())).toString();
		} else {
			LogLog.error(new StringBuilder("Either File or DatePattern options are not set for appender [").append(name).append("].").toString());
		}
	}

	private static final Date myDate = new Date();

	static final String getFormatDate(SimpleDateFormat format, long time) {
		String f;
		synchronized (myDate) {
			myDate.setTime(time);
			f = format.format(myDate);
		}
		return f;
	}

	void rollOver() {
		if (datePattern == null) {
			errorHandler.error("Missing DatePattern option in rollOver().");
			return;
		}
		String datedFilename = new StringBuilder(String.valueOf(fileName)).append(getFormatDate(sdf, System.currentTimeMillis())).toString();
		// Same period, nothing to rotate.
		if (scheduledFilename.equals(datedFilename)) {
			return;
		}
		// close current file, and rename it to scheduledFilename
		this.closeFile();
		File target = new File(scheduledFilename);
		// An earlier archive with the same name is removed so renameTo is not blocked by an
		// existing target.
		if (target.exists()) {
			target.delete();
		}
		File file = new File(fileName);
		boolean result = file.renameTo(target);
		if (result) {
			LogLog.debug(new StringBuilder(String.valueOf(fileName)).append(" -> ").append(scheduledFilename).toString());
		} else {
			LogLog.error(new StringBuilder("Failed to rename [").append(fileName).append("] to [").append(scheduledFilename).append("].").toString());
		}

		// The append flag is !result: after a successful rename the base file is new anyway, but
		// if the rename failed the old contents are truncated.
		try {
			// This will also close the file. This is OK since multiple
			// close operations are safe.
			this.setFile(fileName, !result, bufferedIO, bufferSize);
		} catch (IOException e) {
			errorHandler.error(new StringBuilder("setFile(").append(fileName).append(", ").append(!result).append(") call failed.").toString());
		}
		// compress
		if (result) {
			// Compression runs only when the rename produced the archive; the .gz is written
			// beside it.
			File zipFile = getWritableFile(null, new StringBuilder(String.valueOf(scheduledFilename)).append(".gz").toString(), true);
			CompressThread thread = new CompressThread(target, zipFile);
			thread.start();
		}
		// The next rotation archives under the current period's name.
		scheduledFilename = datedFilename;
	}

	/**
	 * Set one millisecond in the past so the very first event triggers a check.
	 */
	long nextCheck = System.currentTimeMillis() - 1;

	/**
	 * Throttles rollOver to once per 60000 ms, so a period boundary is noticed on the first event
	 * up to a minute after it; a failed rollOver is logged and the event is still written.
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

	/**
	 * Deletes the source only after both streams closed without error; on any error it logs, and
	 * finally closes whatever is still open, nulled streams being skipped.
	 */
	static final class CompressThread extends Thread {
		final File target, zipFile;

		CompressThread(File t, File tt) {
			this.target = t;
			this.zipFile = tt;
		}

		public void run() {
			InputStream in = null;
			OutputStream out = null;
			try {
				validateMustReadableFile(target);
				in = new FileInputStream(target);
				// 512 is the gzip stream's internal buffer size.
				out = new GZIPOutputStream(new FileOutputStream(zipFile), 512);
				copyStream(in, out);
				// first close
				close(in);
				in = null;
				out.flush();
				close(out);
				out = null;
				if (!target.delete()) {
					LogLog.error(new StringBuilder("compress source file delete fail:").append(target.getName()).toString());
				}
			} catch (Throwable thw) {
				LogLog.error("roll compress error", thw);
			} finally {
				close(in);
				close(out);
			}
		}
	}

	/**
	 * Resolves name against dir when given; throws RuntimeException for a directory, an unwritable
	 * file, or a missing file when create is false.
	 */
	static final File getWritableFile(File dir, String name, boolean create) {
		if (name == null) {
			throw new RuntimeException("target file name is null");
		}
		File file = (dir == null) ? new File(name) : new File(dir, name);
		validateMustWritableFile(file, create);
		return file;
	}

	static final void validateMustWritableFile(File file, boolean create) {
		if (file.exists() && file.isDirectory()) {
			throw new RuntimeException(new StringBuilder("target file is a directory:").append(file.toString()).toString());
		} else if (!file.exists()) {
			if (create) {
				return;
			} else {
				throw new RuntimeException(new StringBuilder("target file does not exist:").append(file.toString()).toString());
			}
		} else if (file.exists()) {
			if (!file.canWrite())
				throw new RuntimeException(new StringBuilder("cannot write on target file:").append(file.toString()).toString());
		}
	}

	/**
	 * Throws RuntimeException for a missing path, a directory or an unreadable file.
	 */
	static final void validateMustReadableFile(File file) {
		if (!file.exists()) {
			throw new RuntimeException(new StringBuilder("target file does not exist:").append(file.toString()).toString());
		} else if (file.isDirectory()) {
			throw new RuntimeException(new StringBuilder("target file is a directory:").append(file.toString()).toString());
		} else if (!file.canRead()) {
			throw new RuntimeException(new StringBuilder("you cann't read target file:").append(file.toString()).toString());
		}
	}

	/**
	 * Copies in 1024-byte chunks and returns the byte count; input that ends before any byte was
	 * read raises RuntimeException. It stops at end of stream or when available() reports nothing
	 * ready.
	 */
	static final long copyStream(InputStream in, OutputStream out) throws IOException {
		int read = 0, size = 0;
		byte[] buffer = new byte[1024];
		while (true) {
			size = in.read(buffer);
			if (size < 0) {
				if (read == 0) {
					throw new RuntimeException("stream maybe closed");
				}
				break;
			}
			out.write(buffer, 0, size);
			read += size;
			if (in.available() <= 0) {
				break;
			}
		}
		return read;
	}

	/**
	 * Ignores null and swallows any Throwable so cleanup never replaces the outcome being handled.
	 */
	static final void close(Closeable obj) {
		if (obj == null) {
			return;
		}
		try {
			obj.close();
		} catch (Throwable thw) {
		}
	}

}
