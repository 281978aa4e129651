/*
 * Tests the broker's log4j channel and its appenders against real files in a temporary directory.
 * The first test loads the configuration named by a system property and finds the channel that
 * load added to LoggerFactory. It logs through the factory, then checks a dated file, a plain file
 * and the gzip roll of an older file. The second drives a DateRotateAppender directly. Both poll
 * with waitFor because writes may land later. Both undo their properties, channels and files in
 * finally.
 */
package com.melrebex.broker.logging.log4j;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.logging.LogChannel;
import com.melrebex.broker.logging.LoggerFactory;
import com.melrebex.broker.util.CommonConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class Log4jLoggerTest {

	/**
	 * A file that does not exist yet reads as the empty string, so polling can begin before the
	 * appender creates it.
	 */
	private static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Checks done every 50 ms until it returns true or millis pass; on timeout it returns quietly
	 * and the next assertion reports the failure.
	 */
	private static void waitFor(long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<LogChannel> channels() throws Exception {
		Field field = LoggerFactory.class.getDeclaredField("channels");
		field.setAccessible(true);
		return new ArrayList<LogChannel>((List<LogChannel>) field.get(LoggerFactory.getLoggerFactory()));
	}

	@Test(timeout = 30000)
	public void channelWritesThroughBrokerAppenders() throws Exception {
		final Path dir = Files.createTempDirectory("log4j");
		// The ".yyyy-MM-dd" suffix the dated appender adds to today's file name.
		final String day = new SimpleDateFormat("'.'yyyy-MM-dd").format(new Date());
		final File gzip = dir.resolve("gzip.log").toFile();
		Files.write(gzip.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
		// 2 * 24 * 3600 * 1000 = 172,800,000 ms, so the existing gzip.log looks two days old;
		// rolled is its name with that day's suffix.
		long old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		gzip.setLastModified(old);
		final File rolled = new File(gzip.getPath() + new SimpleDateFormat("'.'yyyy-MM-dd").format(new Date(old)));

		// Both values are set before Log4jLogger.load so the configuration it reads can find them.
		CommonConfigure.setProperty("log.test.dir", dir.toString());
		System.setProperty("log4j.configuration.path", new File(getClass().getResource("log4j-test.properties").toURI()).getPath());
		List<LogChannel> before = channels();
		Log4jLogger channel = null;
		try {
			Log4jLogger.load(null);
			// The new channel is whatever the factory holds after load that it did not hold
			// before.
			List<LogChannel> added = channels();
			added.removeAll(before);
			channel = (Log4jLogger) added.get(0);

			LoggerFactory.getLoggerFactory().info("log4j-test.dated", "hello dated");
			// Expected to be filtered out: the exact content check below allows only the info line
			// in dated.log.
			LoggerFactory.getLoggerFactory().debug("log4j-test.dated", "not written");
			LoggerFactory.getLoggerFactory().warn("log4j-test.gzip", "hello gzip");
			final File dated = dir.resolve("dated.log" + day).toFile();
			waitFor(10000, () -> read(dated).contains("hello"));
			assertEquals("INFO log4j-test.dated hello dated\n", read(dated));
			assertEquals("WARN log4j-test.gzip hello gzip\n", read(gzip));

			// The old file is expected to be renamed with its day suffix and compressed to .gz,
			// with the uncompressed copy then removed.
			final File zipped = new File(rolled.getPath() + ".gz");
			waitFor(10000, () -> zipped.exists() && !rolled.exists());
			try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(zipped))) {
				assertEquals("old line\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals(false, rolled.exists());
		} finally {
			if (channel != null) {
				// Shutting down the channel's repository closes its appenders and files before the
				// directory is deleted.
				channel.repositorySelector.getLoggerRepository().shutdown();
				LoggerFactory.getLoggerFactory().removeChannel(channel);
			}
			System.clearProperty("log4j.configuration.path");
			CommonConfigure.setProperty("log.test.dir", null);
			// Reverse order visits files before their parent directories, so each directory is
			// empty when deleted.
			Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test(timeout = 30000)
	public void datedAppenderGoesOnAfterALayoutError() throws Exception {
		final Path dir = Files.createTempDirectory("log4j");
		final File dated = dir.resolve("dated.log" + new SimpleDateFormat("'.'yyyy-MM-dd").format(new Date())).toFile();
		DateRotateAppender appender = new DateRotateAppender();
		appender.setFile(dir.resolve("dated.log").toString());
		// The layout throws only for the message "broken", so exactly one event fails to format.
		appender.setLayout(new PatternLayout("%m%n") {
			public String format(LoggingEvent event) {
				if ("broken".equals(event.getMessage())) {
					throw new IllegalStateException("layout error");
				}
				return super.format(event);
			}
		});
		appender.activateOptions();
		try {
			Logger logger = Logger.getLogger("log4j-test.broken");
			appender.doAppend(new LoggingEvent(Logger.class.getName(), logger, Level.INFO, "broken", null));
			appender.doAppend(new LoggingEvent(Logger.class.getName(), logger, Level.INFO, "after", null));
			waitFor(10000, () -> read(dated).contains("after"));
			// Only "after" is in the file, so the failed event wrote nothing and did not stop the
			// next one.
			assertEquals("after\n", read(dated));
		} finally {
			appender.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
