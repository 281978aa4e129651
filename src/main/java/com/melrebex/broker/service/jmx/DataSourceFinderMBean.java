package com.melrebex.broker.service.jmx;

import com.melrebex.broker.jmx.JMXUtil;

import java.sql.Connection;

import javax.management.ObjectName;

/**
 * JMX management interface that finds a connection of a pool by its name.
 */
public interface DataSourceFinderMBean {

	/**
	 * Fixed ObjectName under which the finder bean is registered and looked up.
	 */
	public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("service.datasource:type=finder", true);

	public Connection getConnection(String key) throws Exception;
}
