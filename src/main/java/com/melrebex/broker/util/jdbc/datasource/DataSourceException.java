/*
 * Unchecked wrapper that appends the failed SQL: message "msg" with "SELECT 1" gives "msg:SELECT
 * 1".
 */
package com.melrebex.broker.util.jdbc.datasource;

import java.sql.SQLException;

public final class DataSourceException extends RuntimeException {
	private static final long serialVersionUID = 8211608894126109318L;

	public DataSourceException(String sql, SQLException sqe) {
		super(sqe.getMessage() + ":" + sql, sqe);
	}
}
