/*
 * JMX interface of the event forwarding bean, with object name kernel:agent=event-notify. It
 * defines the notification types sent on start, repeat start, stop and unknown names. Its
 * operations pick the forwarded type codes and start, stop or query forwarding per event class
 * name.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.jmx.JMXUtil;

import javax.management.NotificationEmitter;
import javax.management.ObjectName;

public interface BroadcastEventNotifyMBean extends NotificationEmitter{

	public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("kernel:agent=event-notify", true);

	public static final String START_NOTIFY_NAME = "START";

	public static final String ALREADY_START_NOTIFY_NAME = "ALREADY_START";

	public static final String STOP_NOTIFY_NAME = "STOP";

	public static final String UNKNOWN_TYPE_NOTIFY_NAME = "UNKNOWN_TYPE";

	int[] types(String eventName);

	void addType(String eventName, int type);

	void removeType(String eventName, int type);

	void startEventBroadcast(String eventName, long autoCloseTime);

	void stopEventBroadcast(String eventName);

	boolean flag(String eventName);
}
