/*
 * Abstract connection-notification listener that also supplies per-MBean notification listeners
 * and initializes MBean proxies for a connector node.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import javax.management.NotificationListener;
import javax.management.ObjectName;

public abstract class JMXConnectorListener implements NotificationListener {
	public abstract boolean refreshConnection(); 
	public abstract NotificationListener getNotificationListener(ObjectName targetObjectName);
	public abstract void initializeMBeanProxy(ObjectName targetObjectName, Object mbeanProxy);
}
