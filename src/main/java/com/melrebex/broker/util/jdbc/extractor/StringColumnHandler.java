/*
 * Reads and writes string columns, routing every value through the codec held by
 * ColumnValueExtractorContext. Reads call getString and decode the value for the given statement
 * or result set. Writes trim the object, encode it, then call setString. Only type code 1, the
 * value getType returns, is handled; any other code is reported to ExceptionGW and yields null or
 * no binding. When JdbcAdapterConstant.isDebugEcho is on, each read or write is logged through
 * CommonLogGW.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.jdbc.JdbcAdapterConstant;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * StringColumn에 대한 처리를 담당하는 Class
 */
public final class StringColumnHandler extends ColumnHandler {

    @Override
    public Object extractCallableStatement(CallableStatement cs, int columnIndex, int type) throws SQLException {
        // This guard matches getType: a caller passing another type code gets the message and a
        // null value, provided filterMessage returns.
        if (1 != type) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unhandle.type", String.valueOf(type)));
            return null;
        }
        String value = ColumnValueExtractorContext.getContext().getDecodeString(cs, cs.getString(columnIndex));
        // The raw value in this log line comes from a second getString call on the same column.
        if (JdbcAdapterConstant.isDebugEcho()) {
            CommonLogGW.info(ResourceContext.getBundledMessage("extract.string.from.cs", String.valueOf(cs), String.valueOf(columnIndex), String.valueOf(cs.getString(columnIndex)), String.valueOf(value)));
        }
        return value;
    }

    @Override
    public Object extractResultSet(ResultSet rs, int columnIndex, int type) throws SQLException {
        // Same guard as the callable path: only type 1 is decoded, and other codes return null
        // after the message.
        if (1 != type) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unhandle.type", String.valueOf(type)));
            return null;
        }
        String value = ColumnValueExtractorContext.getContext().getDecodeString(rs, rs.getString(columnIndex));
        if (JdbcAdapterConstant.isDebugEcho()) {
            CommonLogGW.info(ResourceContext.getBundledMessage("extract.string.from.rs", String.valueOf(rs), String.valueOf(columnIndex), String.valueOf(value)));
        }
        return value;
    }

    @Override
    public void setStatement(PreparedStatement stmt, int columnIndex, int type, final Object obj) throws SQLException {
        String serviceValue = null;
        // Case order does not matter here: only type 1 binds, and every other code reports the
        // type and returns without calling setString.
        switch (type) {

            default:
                //don't know what to do
                ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unhandle.type", String.valueOf(type)));
                return;

            case 1:
                // The value is trimmed before encoding, so " abc " is stored as the encoded form
                // of "abc".
                serviceValue = ColumnValueExtractorContext.getContext().getEncodeString(stmt, StringUtils.trim(obj));
                stmt.setString(columnIndex, serviceValue);
                if (JdbcAdapterConstant.isDebugEcho()) {
                    CommonLogGW.info(ResourceContext.getBundledMessage("set.string.to.ps", String.valueOf(stmt), String.valueOf(columnIndex), String.valueOf(obj)));
                }
                return;
        }//switch
    }

    @Override
    public int getType() {
        return 1;
    }
}//end of StringColumnHandler.java
