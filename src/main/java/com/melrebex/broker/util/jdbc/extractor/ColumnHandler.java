/*
 * Base type for handlers that read one kind of column from a ResultSet or CallableStatement and
 * bind values to a PreparedStatement. ColumnValueExtractor indexes its handlers by getType() and
 * delegates to them, setting the extractor back-reference while it validates. The convertor starts
 * as CharsetConvertor.DEFAULT and supplies the charset that stream handlers use.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.util.CharsetConvertor;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ColumnHandler {

	protected CharsetConvertor convertor = CharsetConvertor.DEFAULT;

	@ParentAssign
	protected ColumnValueExtractor extractor = null;

	public final ColumnValueExtractor getExtractor() {
		return extractor;
	}

	public final void setExtractor(ColumnValueExtractor extractor) {
		this.extractor = extractor;
	}

	public abstract Object extractResultSet(ResultSet rs, int index, int type) throws SQLException;

	public abstract Object extractCallableStatement(CallableStatement cs, int index, int type) throws SQLException;

	public abstract void setStatement(PreparedStatement stmt, int index, int type, Object obj) throws SQLException;

	public abstract int getType();

}
