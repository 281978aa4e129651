/*
 * Turns REAL-family column values into Doubles when reading, and binds numeric parameters when
 * writing. Both extract paths read the column as a string and pass it through
 * NumberUtil.filterDouble. setStatement parses the trimmed value and chooses setFloat or setDouble
 * by the JDBC type.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.NumberUtil;
import com.melrebex.broker.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public final class RealTypeColumnHandler extends NumericTypeColumnHandler {

    private static final boolean INNER_DEBUG = false;

    @Override
    protected Object _extractCallableStatement(CallableStatement cs, int columnIndex) throws SQLException {
        /**
         * Extract 단계에서 getString 으로 받게 된다.<br/>
         */
        String rawData = cs.getString(columnIndex);
        return NumberUtil.filterDouble(rawData);
    }//extractCallableStatement

    @Override
    protected Object _extractResultSet(ResultSet rs, int columnIndex) throws SQLException {
        /**
         * Extract 단계에서 getString 으로 받게 된다.<br/>
         */
        String rawData = rs.getString(columnIndex);
        return NumberUtil.filterDouble(rawData);
    }//extractResultSet

    @Override
    public void setStatement(PreparedStatement stmt, int columnIndex, int type, final Object obj) throws SQLException {
        String rawValue = StringUtils.trim(obj);

        Double longValue = null;
        try {
            // After trimming, an empty string binds as zero; otherwise Double.valueOf parses the
            // text, so "  2.5 " becomes 2.5 and "abc" lands in the catch.
            longValue = (0 == rawValue.length()) ? 0 : Double.valueOf(rawValue);
        } catch (Throwable thw) {
            // Parse failures go to ExceptionGW together with the text that failed; if that call
            // returns, the method exits without binding anything at this index.
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("parse.numeric.error", rawValue), thw);
            return;
        }

        switch (type) {
            // Only Types.FLOAT narrows to float, e.g. 2.5 is bound through setFloat as 2.5f; every
            // other type code binds the full double.
            case Types.FLOAT:
                stmt.setFloat(columnIndex, longValue.floatValue());
                return;
            default:
                stmt.setDouble(columnIndex, longValue);
                return;
        }
    }

    @Override
    public int getType() {
        return 3;
    }
}//end of RealTypeColumnHandler.java
