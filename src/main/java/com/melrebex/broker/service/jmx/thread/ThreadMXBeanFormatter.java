/*
 * Contract for writing either thread MXBean data or a failure into a target of type T.
 */
package com.melrebex.broker.service.jmx.thread;

import java.lang.management.ThreadMXBean;

public interface ThreadMXBeanFormatter<T> {
	public void format(final ThreadMXBean bean, final T target) throws Throwable;
	public void format(final Throwable thw, final T target);
}
