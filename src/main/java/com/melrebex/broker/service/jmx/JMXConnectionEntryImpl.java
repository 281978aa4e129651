/*
 * Describes one remote JMX target built from configuration fields (name, host, port, uri) and
 * backed by a JMXConnectionDelegator once validated. The validation method builds the delegator
 * and registers the entry with JMXConnectionContextService. getThreadMXBean connects through the
 * delegator and returns a ThreadMXBean proxy, and clearConnection closes the delegator. The
 * package-private constructor wraps an existing delegator for the local vm and does not go through
 * validation.
 */
package com.melrebex.broker.service.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.JMXConnectionDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * host:port 의 JMX RMI 연결 대상. 검증(validation) 시 {@link JMXConnectionContextService} 에 이름으로 등록된다.
 * #################################################
 * <entry-list clazz="com.melrebex.broker.service.jmx.JMXConnectionEntryImpl">
 *   <name>another-vm-01</name>
 *   <host>127.0.0.1</host>
 *   <port>9999</port>
 * </entry-list>
 * #################################################
 */
public class JMXConnectionEntryImpl implements JMXConnectionEntry {

	@MemberField(nullable = false)
	String name = null;

	@MemberField(elementName = "host", nullable = false)
	String host = null;

	@MemberField(elementName = "port", nullable = false)
	int port = -1;

	/**
	 * 원격 vm 의 JMX 접속 uri, 기본 jmxrmi (-Dcom.sun.management.jmxremote.port 로 연 vm)
	 */
	@MemberField(elementName = "uri")
	String uri = "jmxrmi";

	/**
	 * Null until validateDefaultJMXConnectionEntry runs, unless set by the delegator constructor;
	 * description, getThreadMXBean and clearConnection all dereference it.
	 */
	JMXConnectionDelegator delegator = null;

	public JMXConnectionEntryImpl() {
	}

	/**
	 * 이미 만들어진 delegator 의 entry (local vm)
	 */
	JMXConnectionEntryImpl(JMXConnectionDelegator delegator) {
		// An entry wrapping a ready delegator is named by its toString, the same text description
		// returns.
		this.name = delegator.toString();
		this.delegator = delegator;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final String description() {
		return delegator.toString();
	}

	public final ThreadMXBean getThreadMXBean() throws Throwable {
		// A false result from connect(false) goes to ExceptionGW.filterMessage with code -1 and a
		// message naming this entry and its delegator; the proxy uses
		// ManagementFactory.THREAD_MXBEAN_NAME.
		if (!delegator.connect(false)) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("jmx.connect.error", name, description()));
		}
		return delegator.newPlatformMXBeanProxy(ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
	}

	public final void clearConnection() {
		ObjectFinalizer.close(delegator);
	}

	@ValidationMethod
	public final void validateDefaultJMXConnectionEntry() {
		// Host, port and uri are read only here, so setters called after validation leave an
		// existing delegator unchanged.
		delegator = new JMXConnectionDelegator(host, port, uri, JMXConnectionEntryImpl.class.getClassLoader());
		// Registration happens only on validation, so an entry becomes reachable by name only
		// after it has a delegator.
		JMXConnectionContextService.getService().registEntry(this);
	}
}
