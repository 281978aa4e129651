package com.melrebex.broker.service.jmx;

import java.sql.Connection;

/**
 * JMX management interface of a database connection pool.
 */
public interface DataSourceServiceMBean {

	/**
	 * Takes no wait limit; getConnection(long) bounds the wait in milliseconds.
	 */
	public Connection getConnection() throws Exception;

	/**
	 * @param limit milliseconds to wait for a free connection
	 */
	public Connection getConnection(long limit) throws Exception;

	public int getConnectionType();

	public String getConnectionName();

	/**
	 * invalidates idle connections above the given count
	 */
	public void truncateBuffer(int level);

	/**
	 * Active, idle and total are separate getters, each a count of connections in the pool.
	 */
	public int getNumActive();

	public int getNumIdle();

	public int getNumTotal();
}
