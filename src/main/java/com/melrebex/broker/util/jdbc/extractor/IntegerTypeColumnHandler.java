/*
 * Reads NUMERIC and DECIMAL values as Long and binds values as integers; the base class limits
 * extraction to those two types.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public final class IntegerTypeColumnHandler extends NumericTypeColumnHandler {
	
	@Override
	protected final Object _extractCallableStatement(CallableStatement cs, int index) throws SQLException {
		return cs.getLong(index);
	}

	@Override
	protected Object _extractResultSet(ResultSet rs, int index) throws SQLException {
		return rs.getLong(index);
	}
	
	@Override
	public void setStatement(PreparedStatement stmt, int index, int type, Object obj) throws SQLException {
		// The value is trimmed and a blank string binds as 0; a value that Long.valueOf cannot
		// parse is handed to ExceptionGW.filterThrowable and nothing is bound. Example: " 42 "
		// becomes 42L, bound with setInt for TINYINT or SMALLINT and with setLong for every other
		// type.
		String value = StringUtils.trim(obj);
		Long longValue = null;
		try {
			longValue = (value.length() == 0)
					? 0L
					: Long.valueOf(value);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(
					ResourceContext.getBundledMessage("parse.numeric.error", value),
					thw
					);
			return ;
		}
		
		switch(type) {
		case Types.TINYINT :
		case Types.SMALLINT :
			stmt.setInt(index, longValue.intValue());
			return ;
		}
		
		stmt.setLong(index, longValue.longValue());
	}

	@Override
	public final int getType() {
		return 2;
	}

	private static final boolean INNER_DEBUG = false;

}
