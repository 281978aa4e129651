/*
 * Turns any SQLException into a FilteredException with code 131073 and the driver message trimmed;
 * other throwables give null. load registers one instance with FilteredException.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.FilteredException;
import com.melrebex.broker.util.StringUtils;

import java.sql.SQLException;
import java.util.jar.Attributes;

public final class MSSql2005ExceptionFilter extends SQLExceptionFilter
{
	public static final void load( Attributes attr )
	{
		FilteredException.registFilter( new MSSql2005ExceptionFilter() );
	}
	
	MSSql2005ExceptionFilter(){}
	public FilteredException filterException(Throwable thw) {
		if (!(thw instanceof SQLException))
			return null;
		SQLException se = (SQLException) thw;
		String message = filterMessage( se );
		return new FilteredException(
			131073, message, se);
	}
	/**
	 * Only surrounding whitespace is removed; the rest of the message passes through unchanged.
	 */
	public String filterMessage(Throwable thw) {
		return StringUtils.trim(thw.getMessage());
	}
}
