/*
 * Configuration object that publishes an MBean server on a JMX domain. Validation asks the root
 * service to activate it, and close asks the root service to deactivate it. The fields give the
 * public lookup name, service name, registry IP and port, and whether to attach the platform MBean
 * server instead of a new one.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

import java.io.Closeable;
import java.io.IOException;

public final class JMXDomainBinder implements Closeable {
	@Override
	public void close() throws IOException {
		try {
			JMXRootService.getService().deactivateJMXDomainBinder(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@ValidationMethod
	private final void validateJMXDomainBinder() throws Throwable {
		JMXRootService.getService().activateJMXDomainBinder(this);
	}
	
	@MemberField(elementName = "public-name", nullable = false)
	String publicName = null;
	
	@MemberField(elementName = "service-bind-name", nullable = false)
	String serviceName = null;
	
	@MemberField(elementName = "service-bind-ip", nullable = false)
	String serviceIp = null;
	
	@MemberField(elementName = "service-bind-port", nullable = false)
	int servicePort = -1;
	
	@MemberField(elementName = "service-attach-platform")
	boolean attachPlatformMBean = true;
}
