/*
 * Supplies the key LocalMBeanServerContext uses in place of a null server name.
 */
package com.melrebex.broker.jmx;

public interface JMXServiceConstant {
	public static final String PLATFORM_MBEAN_SERVER_NAME = "~local~mbean~";
}
