/*
 * Formats an event as its rendered message and a line separator only, with no level, time or
 * logger name.
 */
package com.melrebex.broker.logging.log4j;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jSimpleLayout extends Layout {

	StringBuffer sbuf = new StringBuffer(128);

	public String format(LoggingEvent event) {
		// sbuf is shared by every thread using this layout, so it stays locked while reset and
		// filled.
		synchronized (sbuf) {
			sbuf.setLength(0);
			sbuf.append(event.getRenderedMessage());
			sbuf.append(LINE_SEP);
			return sbuf.toString();
		}
	}

	/**
	 * true tells appenders to write throwable lines themselves.
	 */
	public boolean ignoresThrowable() {
		return true;
	}

	public void activateOptions() {
	}
}
