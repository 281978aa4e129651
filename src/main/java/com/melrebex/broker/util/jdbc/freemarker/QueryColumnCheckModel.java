/*
 * Template directive that runs the directive's evaluated body as SQL and records which columns its
 * result carries. It borrows a pooled connection named by the "connection" attribute, executes the
 * query and reads the result header. Each non-empty column name is mapped to true, and the map is
 * stored in the root mapping under the "target" key, so templates can test whether a column
 * exists. A query that yields no result set, and any other failure, becomes a TemplateException.
 * Resources are released in the finally block whether the query succeeds or fails.
 */
package com.melrebex.broker.util.jdbc.freemarker;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.template.freemarker.TemplateUtilities;
import com.melrebex.broker.template.freemarker.model.TemplateDelegateModel;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.jdbc.ResultSetMetaDataDelegator;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Sql Query의 실행 결과를 Column정보만 추출한다.
 */
public final class QueryColumnCheckModel extends TemplateDelegateModel.Impl {

    @Override
    protected void delegate(Environment env, Map<String, String> attributes) throws TemplateException {
        /**
         * Using Connection Pool, Get Connection From Pool, and Create Statement<br/>
         */
        String queryString = attributes.get(TemplateDelegateModel.KEY_EVALUATE_BODY);
        String connectionSid = attributes.get("connection");
        String targetAttribute = attributes.get("target");

        Connection conn = null;
        Statement stmt = null;
        /**
         * set null for error occured case<br/>
         */
        ResultSet rs = null;
        ISheet transferTable = null;

        try {
            conn = ConnectionPoolMasterService.getService().getConnection(connectionSid);
            stmt = conn.createStatement();
            // execute returns true only when the first result is a ResultSet; an UPDATE or DDL
            // statement returns false and takes the else branch.
            if (stmt.execute(queryString)) {
                Map<String, Object> columnMap = new HashMap<String, Object>();
                /**
                 * execute가 true(ResultSet 을 돌려줬을 경우)로 성공했다면...<br/>
                 * Column Check 성공!<br/>
                 */

                rs = stmt.getResultSet();

                String[] columnNames = ResultSetMetaDataDelegator.extractResultSetHeader(null, rs);
                for (String columnName : columnNames) {
                    // Null and empty header names are skipped, so headers {"ID", "", null} give
                    // the map {ID=true}.
                    if ((null != columnName) && (columnName.length() >= 1)) {
                        columnMap.put(columnName, true);
                    }
                }
                TemplateUtilities.getRootMapping(env).put(targetAttribute, columnMap);
                return;
            } else {
                throw new TemplateException(ResourceContext.getBundledMessage("query.must.have.resultset", queryString), null, env);
            }
        } catch (Throwable e) {
            ObjectFinalizer.close(transferTable);
            // The "must have resultset" exception thrown inside the try also lands here and is
            // rethrown as is; every other failure is wrapped with the query text.
            if (e instanceof TemplateException) {
                throw (TemplateException) e;
            } else {
                throw new TemplateException(ResourceContext.getBundledMessage("query.check.execute.error", queryString), e, env);
            }
        } finally {
            // The result set and statement are closed before the commit, then the connection is
            // closed; commit errors are caught and printed rather than thrown.
            ObjectFinalizer.close(rs);
            ObjectFinalizer.close(stmt);
            if (null != conn) {
                try {
                    conn.commit();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            ObjectFinalizer.close(conn);
        }//finally
    }//delegate

}//end of QueryColumnCheckModel.java
