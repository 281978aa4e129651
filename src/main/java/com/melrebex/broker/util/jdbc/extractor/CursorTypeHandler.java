/*
 * Handles cursor out parameters of callable statements by returning them as ResultSet objects. Any
 * failure from getObject, which a blank cursor may cause, yields null instead of an error, as does
 * a value that is not a ResultSet. Reading a result set column or binding a parameter is reported
 * through ExceptionGW.filterMessage and does nothing else.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class CursorTypeHandler extends ColumnHandler {

	@Override
	public Object extractCallableStatement(CallableStatement cs, int index, int type) throws SQLException {
		Object obj = null;
		try {
			obj = cs.getObject(index);
		} catch (Throwable thw) {
			// a blank cursor may fail here, so only log at debug level
			CommonLogGW.debug("cursor.extract.error.perhaps.blank.cursor");
			return null;
		}

		if(obj instanceof ResultSet) {
			return obj;
		}

		return null;
	}

	@Override
	public Object extractResultSet(ResultSet rs, int index, int type) throws SQLException {
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cursor.type.only.for.callablestatement"));
		return null;
	}

	@Override
	public void setStatement(PreparedStatement stmt, int index, int type, Object obj) throws SQLException {
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cursor.type.only.for.callablestatement"));
	}

	@Override
	public int getType() {
		return 7;
	}

}
