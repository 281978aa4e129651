/*
 * Maps SQLExceptions to FilteredException codes by MySQL error code. 1062, MySQL's duplicate-key
 * error, gets code 131075 and the unique-constraint message. Every other code gets 131073 and a
 * message that includes the code. Non-SQL throwables give null.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.FilteredException;
import com.melrebex.broker.lang.ResourceContext;

import java.sql.SQLException;
import java.util.jar.Attributes;

public final class MySQLExceptionFilter extends SQLExceptionFilter{
	public static final void load( Attributes attr ){FilteredException.registFilter( new MySQLExceptionFilter() );}
	MySQLExceptionFilter(){}
	public FilteredException filterException(Throwable thw) {
		if(!(thw instanceof SQLException)) return null;
		SQLException se = (SQLException)thw;
		int code = se.getErrorCode();
		String message = filterMessage( se );
		switch(code){
		case 1062:return new FilteredException(131075
			, ResourceContext.getBundledMessage("unique.constraint.error" , message) , se);
		default:
			return new FilteredException(131073
				, ResourceContext.getBundledMessage("undefined.error.code" ,message,String.valueOf(code)) , se);
		}
	}
	public String filterMessage(Throwable thw) {
		// The driver message is used as is, untrimmed.
		return thw.getMessage();
	}
}
