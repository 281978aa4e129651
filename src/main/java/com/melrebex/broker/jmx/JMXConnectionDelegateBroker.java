package com.melrebex.broker.jmx;

import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * JMX MBean 접속 delegation 및 Notification 등록을 관리한다.
 * 
 */
public interface JMXConnectionDelegateBroker {
	
	/**
	 * Called with an MBean name; returns the notification listeners for that MBean.
	 */
	public NotificationListener[] getNotificationListener(ObjectName oName);
	
	public void initializeMBeanProxy(ObjectName oName, Object proxy);
}
