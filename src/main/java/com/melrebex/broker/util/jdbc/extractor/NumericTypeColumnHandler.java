/*
 * Shares the type check for numeric handlers: extraction proceeds only for Types.NUMERIC and
 * Types.DECIMAL. It returns the column as a String when forceConvertString is set and otherwise
 * the subclass's own read. Any other type code is reported through ExceptionGW.filterMessage and
 * yields null.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public abstract class NumericTypeColumnHandler extends ColumnHandler {

	@Override
	public final Object extractCallableStatement(CallableStatement cs, int index, int type) throws SQLException {
		switch(type) {
		case Types.NUMERIC :
		case Types.DECIMAL :
			return this.forceConvertString 
					? cs.getString(index)
							: this._extractCallableStatement(cs, index);
		}
		
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unhandle.type", String.valueOf(type)));
		
		return null;
	}

	protected abstract Object _extractCallableStatement(CallableStatement cs, int index) throws SQLException ;

	@Override
	public final Object extractResultSet(ResultSet rs, int index, int type) throws SQLException {
		switch(type) {
		case Types.NUMERIC :
		case Types.DECIMAL :
			return this.forceConvertString 
					? rs.getString(index)
							: this._extractResultSet(rs, index);
		}
		
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unhandle.type", String.valueOf(type)));
		
		return null;
	}

	protected abstract Object _extractResultSet(ResultSet rs, int index) throws SQLException;

	/**
	 * When true, the subclass reads are bypassed in favour of getString for both result sets and
	 * callable statements.
	 */
	@MemberField
	private boolean forceConvertString = false;
}
