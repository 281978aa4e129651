/*
 * Defines the management contract for kernel services addressed by URN. BEAN_NAME is parsed once
 * when the interface is initialised, and the implementation is bound under that single fixed
 * object name.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.kernel.KernelServiceReference;

import javax.management.ObjectName;

public interface KernelServiceManageMBean {

	public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName(
			"kernel:agent=service-manage", true);

	KernelServiceReference makeKernelServiceReference(String urn, boolean child);

	String[] lookupAvailableExternalSystem();

	String startKernelService(String urn);

	String stopKernelService(String urn);

	void updateKernelServiceAttribute(String serviceUrn, String attributeName,
			Object value);

	Object invokeKernelServiceMethod(String urn, String method, Object[] args);
}
