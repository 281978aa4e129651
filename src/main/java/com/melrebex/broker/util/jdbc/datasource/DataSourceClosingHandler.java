/*
 * Single callback that receives a DataSourceConnection to close.
 */
package com.melrebex.broker.util.jdbc.datasource;

public interface DataSourceClosingHandler {
	public void close(DataSourceConnection connection);
}
