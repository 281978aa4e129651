/*
 * Wraps SQLExceptions as FilteredException code 131073, with the Oracle message cut down by
 * filterMessage.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.FilteredException;
import com.melrebex.broker.util.StringUtils;

import java.sql.SQLException;
import java.util.jar.Attributes;

public final class OracleSQLExceptionFilter extends SQLExceptionFilter
{
	public static final String INDEX = "ORA-";
	public static final void load( Attributes attr )
	{
		FilteredException.registFilter( new OracleSQLExceptionFilter() );
	}
	
	OracleSQLExceptionFilter(){}
	public FilteredException filterException(Throwable thw) {
		if (!(thw instanceof SQLException))
			return null;
		SQLException se = (SQLException) thw;
		String message = filterMessage( se );
		return new FilteredException(
			131073, message, se);
	}
	public String filterMessage(Throwable thw) {
		int idx;
		String message = StringUtils.trim(thw.getMessage());
		while( message.startsWith(INDEX) ){
			idx = message.indexOf(':');
			// A prefix without a colon ends the stripping; the later search from index 4 then
			// skips that leading ORA-.
			if(idx < 0 ) break;
			message = StringUtils.trim(message.substring(idx+1));
		}
		int idxNext = message.indexOf(INDEX,4);
		
		return idxNext < 0 ?message :message.substring(0,idxNext);
	}
}
