/*
 * Connects log4j to the broker's logging layer as a LogChannel backed by its own logger hierarchy
 * rather than log4j's global one. The constructor builds a hierarchy with a DEBUG root, reads
 * properties from a file path or classpath resource, expands ${...} references in values as they
 * are stored, and configures that hierarchy; any failure leaves it unconfigured, reported only
 * with verbose echo on. isEnabled and log map the channel's byte levels to log4j levels and pick a
 * logger by caller name, and log finds the caller from the stack when none is given. InnerEvent
 * reports that caller frame as the event's location.
 */
package com.melrebex.broker.logging.log4j;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.logging.LogChannel;
import com.melrebex.broker.logging.LoggerFactory;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.CommonConfigure;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

import org.apache.log4j.Category;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

public final class Log4jLogger extends LogChannel {

	/**
	 * Registers a fresh channel with the factory; attr is not read.
	 */
	public final static void load(Attributes attr) {
		Log4jLogger channel = new Log4jLogger();
		LoggerFactory.getLoggerFactory().addChannel(channel);
	}

	/**
	 * System property "verbos" equal to "true", in any case, turns on diagnostic printing.
	 */
	private final static boolean ECHO = System.getProperty("verbos", "false").equalsIgnoreCase("true");
	final RepositorySelector repositorySelector;

	private Log4jLogger() {
		this.repositorySelector = new DefaultRepositorySelector(new Hierarchy(new RootLogger(Level.DEBUG)));

		//
		// read the configuration from log4j.configuration.path, or else from the
		// log4j.configuration resource (default log.properties)
		//
		try {
			final String log4jName = System.getProperty("log4j.configuration", "log.properties");
			final String log4jPath = System.getProperty("log4j.configuration.path");
			if (ECHO) {
				System.out.println(new StringBuilder("check for log4j logger name:").append(String.valueOf(log4jName)).toString());
				System.out.println(new StringBuilder("check for log4j logger path:").append(String.valueOf(log4jPath)).toString());
			}
			InputStream in = null;
			// A configured path takes precedence over the resource name, which is looked up
			// through the system class loader.
			if (log4jPath == null) {
				in = ClassLoader.getSystemResourceAsStream(log4jName);
			} else {
				in = new FileInputStream(log4jPath);
			}
			if (in != null) {
				PropertyConfigurator configureator = new PropertyConfigurator();

				// replace
				Properties prop = new Properties() {
					private static final long serialVersionUID = 5356966547195644184L;

					// String values are expanded with this map as the variable source at the
					// moment they are stored, so a reference can only resolve to a key already
					// present.
					public synchronized Object put(Object key, Object newValue) {
						Object oldValue;
						if (newValue instanceof String) {
							oldValue = CommonTemplateUtil.getConvertString(newValue.toString(), this, "${", "}", false);
						} else {
							oldValue = newValue;
						}
						return super.put(key, oldValue);
					}
				};
				// Common configuration goes in before the file so file values can refer to it, and
				// same-named file keys replace those entries.
				prop.putAll(CommonConfigure.getPropertyMap());
				// log4j file
				prop.load(in);
				if (ECHO) {
					System.out.println(new StringBuilder("log4j env:").append(String.valueOf(prop)).toString());
				}
				configureator.doConfigure(prop, repositorySelector.getLoggerRepository());
			}
		} catch (Throwable e) {
			if (ECHO) {
				System.out.println("check for log4j logger skip");
				e.printStackTrace();
			}
		}
	}

	/**
	 * The repository-wide threshold is checked before the logger's effective level.
	 */
	public final boolean isEnabled(String caller, byte level) {
		LoggerRepository repository = this.repositorySelector.getLoggerRepository();
		Logger logger = repository.getLogger(caller);
		Level jLevel = convert(level);
		if (logger.getLoggerRepository().isDisabled(jLevel.toInt())) {
			return false;
		} else if (logger.isEnabledFor(jLevel)) {
			return true;
		}
		return false;
	}

	public final void log(String caller, byte level, Object message, Throwable thw, String[] addFilter) {
		StackTraceElement callStackElement = null;
		LoggerRepository repository = this.repositorySelector.getLoggerRepository();

		// The frame from Constant.getCallerStack for FQNSS and addFilter gives the logger name and
		// is kept for the event's location.
		if (caller == null) {
			callStackElement = Constant.getCallerStack(FQNSS, addFilter);
			caller = callStackElement.getClassName();
		}
		Logger logger = repository.getLogger(caller);
		Level jLevel = convert(level);
		if (logger.getLoggerRepository().isDisabled(jLevel.toInt())) {
			return;
		}
		if (logger.isEnabledFor(jLevel)) {
			logger.getAllAppenders();
			// The event carries the found frame, or null when a caller name was passed, so its
			// location is computed later.
			logger.callAppenders(new InnerEvent(logger, jLevel, message, thw, addFilter, callStackElement));
		}
	}

	private final Map<String, Logger> map = new HashMap<String, Logger>();

	public final void reloadConfig() {
		this.map.clear();
	}

	/**
	 * Unlisted codes fall back to INFO: 8 gives DEBUG but 5 gives INFO.
	 */
	private Level convert(final byte level) {
		switch (level) {
		case 0:
			return Level.OFF;
		case 1:
			return Level.FATAL;
		case 2:
			return Level.ERROR;
		case 3:
			return Level.WARN;
		case 4:
			return Level.INFO;
		case 8:
			return Level.DEBUG;
		default:
			break;
		}
		return Level.INFO;
	}

	private final static String FQCN = Category.class.getName();
	/**
	 * Filters for getCallerStack: the inherited prefix and log4j's own package.
	 */
	private final static String[] FQNSS = new String[] { prefix, Constant.getPackageName(Category.class) };

	static class InnerEvent extends LoggingEvent {
		private static final long serialVersionUID = 6658498336978032649L;
		final String[] addFilter;
		final StackTraceElement callStackElement;

		public InnerEvent(Category logger, Priority level, Object message, Throwable throwable, String[] addFilter, StackTraceElement callStackElement) {
			super(FQCN, logger, level, message, throwable);
			this.addFilter = addFilter;
			this.callStackElement = callStackElement;
		}

		/**
		 * Uses the stored frame or looks one up now; when the lookup yields
		 * Constant.NULL_STACK_ELEMENT it falls back to log4j's own computation based on FQCN.
		 */
		public LocationInfo getLocationInformation() {
			StackTraceElement elm = (callStackElement == null) ? Constant.getCallerStack(FQNSS, addFilter) : callStackElement;
			return elm.equals(Constant.NULL_STACK_ELEMENT) ? super.getLocationInformation() : new LocationInfo(elm.getFileName(), elm.getClassName(), elm.getMethodName(),
					String.valueOf(elm.getLineNumber()));
		}
	}
}
