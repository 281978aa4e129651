/*
 * Holds the JMX connection entries read from entry elements and finds them by name; once
 * validated, it registers itself as a child service of the JMX connection context service.
 */
package com.melrebex.broker.service.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.SystemResourceMissingException;
import com.melrebex.broker.lang.ResourceContext;

import java.lang.management.ThreadMXBean;
import java.util.ArrayList;

/**
 * JMX 연결 대상(entry) 묶음. {@link JMXConnectionContextService} 의 자식 서비스로 등록된다.
 */
public final class JMXConnectionContainerService extends KernelServiceImpl {

	@MemberField(clazz = JMXConnectionEntryImpl.class, elementName = "entry", nullable = false)
	final ArrayList<JMXConnectionEntry> entries = new ArrayList<JMXConnectionEntry>();

	/**
	 * Linear scan returning the first entry whose name equals entryName; when none matches it
	 * throws SystemResourceMissingException instead of returning null, so getThreadMXBean never
	 * sees a missing entry.
	 */
	public final JMXConnectionEntry lookupEntry(String entryName) {
		for (JMXConnectionEntry entry : entries) {
			if (entry.getName().equals(entryName)) {
				return entry;
			}
		}
		throw new SystemResourceMissingException(ResourceContext.getBundledMessage("jmx.connection.entry.not.found",
				getServiceName(), entryName));
	}

	public final ThreadMXBean getThreadMXBean(String entryName) throws Throwable {
		return lookupEntry(entryName).getThreadMXBean();
	}

	@ValidationMethod
	private final void validateJMXConnectionContainerService() {
		JMXConnectionContextService.getService().registChildService(this);
	}
}
