/*
 * Kernel service holding one remote JMX connection, configured by host IP, port and context name.
 * Validation creates the connector and registers the node under the connector master service.
 * Start connects and hands the connector an inner broker; stop closes the connection. The broker
 * forwards each connection-side callback to every registered JMXConnectorListener, merging their
 * notification listeners and fanning out proxy initialization.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.JMXConnectionDelegateBroker;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.jmx.RemoteServerConnector;
import com.melrebex.broker.util.ArrayDelegator;

import java.util.ArrayList;

import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class JMXConnectorNode extends KernelServiceImpl {
	/**
	 * Callback object passed to connector.connect. Each method delegates to a private helper that
	 * reads list.get() at call time, so listeners added or removed after connecting are still
	 * seen.
	 */
	private final JMXConnectionDelegateBroker broker = new JMXConnectionDelegateBroker() {		
		@Override
		public NotificationListener[] getNotificationListener(
				ObjectName targetObjectName) {
			return _getNotificationListener(targetObjectName);
		}

		@Override
		public void initializeMBeanProxy(ObjectName targetObjectName,
				Object mbeanProxy) {
			_initializeMBeanProxy(targetObjectName, mbeanProxy);
		} 
		
	};
	
	/**
	 * Gathers the non-null listener from each registered JMXConnectorListener. For example, three
	 * listeners with one non-null result give a one-element array. When none supplies one, the
	 * result is null rather than an empty array.
	 */
	private final NotificationListener[] _getNotificationListener(ObjectName targetObjectName) {
		ArrayList<NotificationListener> list = null;
		for (JMXConnectorListener elm : this.list.get()) {
			NotificationListener notificationListener = elm.getNotificationListener(targetObjectName);
			if(notificationListener != null) {
				if(list == null) 
					list = new ArrayList<NotificationListener>();
				list.add(notificationListener);
			}
		}
		return list == null ? null : list.toArray(new NotificationListener[list.size()]);
	}
	
	private final void _initializeMBeanProxy(ObjectName targetObjectName, Object mbeanProxy) {
		for (JMXConnectorListener elm : this.list.get()) {
			elm.initializeMBeanProxy(targetObjectName, mbeanProxy);
		}
	}
	
	/* Registered connector listeners */
	final ArrayDelegator<JMXConnectorListener> list = new ArrayDelegator<JMXConnectorListener>(JMXConnectorListener.class);
	
	/**
	 * Adds the listener to the local list and to the live connector. The connector is assigned
	 * only in validation, so calling this before validation throws a NullPointerException.
	 */
	public final void registJMXConnectorListener(JMXConnectorListener listener) { 
		list.add(listener);
		connector.getConnector().addConnectionNotificationListener(listener);
	}
	
	public final void removeJMXConnectorListener(JMXConnectorListener listener) { 
		list.remove(listener);
		connector.getConnector().removeConnectionNotificationListener(listener);
	}
		
	private RemoteServerConnector connector = null;
	public final RemoteServerConnector getConnector() {
		return connector;
	}
	
	public final <T> T lookupMBean(ObjectName objectName, Class<T> classType) {
		return connector.getConnector().lookupMBean(objectName, classType);
	}
	
	/**
	 * Connects first. If connect throws, the base start step is never reached.
	 */
	@Override
	protected void doStart() throws Throwable {
		connector.connect(ip, port, contextName, broker);
		super.doStart();
	}

	@Override
	protected void doStop() throws Throwable {
		connector.close();
		super.doStop();
	}

	@ValidationMethod
	private final void validateJMXConnectorNode() {
		connector = RemoteServerConnector.createInstance();
		JMXConnectorService.getService().registChildService(this);
	}

	@MemberField(elementName = "host-ip", nullable = false)
	private String ip = null;
	
	@MemberField(elementName = "host-port", nullable = false)
	private int port = -1;
	
	@MemberField(elementName = "host-context", nullable = false)
	private String contextName = null;
}
