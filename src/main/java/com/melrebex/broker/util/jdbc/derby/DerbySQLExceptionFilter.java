/*
 * Wraps SQLExceptions in FilteredExceptions carrying a shortened message, and returns null for any
 * other throwable.
 */
package com.melrebex.broker.util.jdbc.derby;

import com.melrebex.broker.lang.FilteredException;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.jdbc.SQLExceptionFilter;

import java.sql.SQLException;

public final class DerbySQLExceptionFilter extends SQLExceptionFilter {
	public FilteredException filterException(Throwable thw) {
		if (!(thw instanceof SQLException))
			return null;

		SQLException se = (SQLException) thw;
		String message = filterMessage(se);

		return new FilteredException(131073, message, se);
	}

	public String filterMessage(Throwable thw) {
		String message;
		int idx;

		// Strips leading prefixes up to each colon: "ORA-1: ORA-2: bad ORA-3" loses "ORA-1:" then
		// "ORA-2:", leaving "bad ORA-3", which the cut below turns into "bad ".
		for (message = StringUtils.trim(thw.getMessage()); message.startsWith(INDEX); message = StringUtils.trim(message.substring(idx + 1))) {
			idx = message.indexOf(':');
			if (idx < 0)
				break;
		}

		int idxNext = message.indexOf(INDEX, 4);

		return idxNext < 0 ? message : message.substring(0, idxNext);
	}

	public static final String INDEX = "ORA-";
}
