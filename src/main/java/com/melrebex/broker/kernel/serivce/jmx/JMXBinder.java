/*
 * Registers one MBean into the JMX domain service named by the configured server name. It uses the
 * configured object name when one exists, and otherwise the default that the caller passes in.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.lang.ExceptionGW;

import javax.management.ObjectName;

public final class JMXBinder {
	public final void bind(Object mbeanImpl, Class mxBeanInf, ObjectName defaultObjectName) {
		try {
			JMXRootService.getService().bind(jmxServerName, objectName == null ? defaultObjectName : objectName, mbeanImpl, mxBeanInf);
		} catch (Throwable e) {
			ExceptionGW.filterThrowable(-1, "", e);
		}
	}
	
	private ObjectName objectName = null;
	
	/**
	 * Parses the configured object name once, during validation. If none is configured, objectName
	 * stays null and bind falls back to its default. A null jmxServerName resolves to the loopback
	 * domain in the root service lookup.
	 */
	@ValidationMethod
	private final void validateJMXBinder() {
		if(jmxObjectName != null)
			objectName = JMXUtil.parseObjectName(jmxObjectName, true);
	}
	
	@MemberField(elementName = "jmx-server-name")
	String jmxServerName = null;
	
	@MemberField(elementName = "jmx-object-name")
	String jmxObjectName = null;
}
