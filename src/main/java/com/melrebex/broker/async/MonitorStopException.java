/*
 * Unchecked exception a target throws from monitor() to have HeartBeatMonitor log and drop it;
 * REJECT is a shared instance.
 */
package com.melrebex.broker.async;

public final class MonitorStopException extends RuntimeException{
	public static final MonitorStopException REJECT=new MonitorStopException("");

	public MonitorStopException(String message) {
		super(message);
	}
	private static final long serialVersionUID = -6475503140876426897L;
}
