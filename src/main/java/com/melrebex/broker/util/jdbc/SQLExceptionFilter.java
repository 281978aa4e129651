/*
 * Abstract base for SQL exception filters, adding nothing to ExceptionMessageFilter.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.FilteredException;

public abstract class SQLExceptionFilter extends FilteredException.ExceptionMessageFilter {
	public SQLExceptionFilter() {
		super();
	}
}
