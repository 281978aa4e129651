/*
 * Prepares and runs a named batch of SQL statements on one pooled connection. Validation splits
 * the query attribute into trimmed statements, stores them in the query list and registers the
 * model in DelegateQuerySetContext. Execution takes the model either by id or directly. It
 * resolves each statement's variables through an optional selector and runs the statements in
 * order on a single Statement. Execution reports its outcome by return value instead of throwing:
 * null on success, the Throwable otherwise.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.model.ModelHandler;
import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.ISelector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DelegateBatchSetModel 의 Handler Class<br/>
 */
public final class DelegateBatchSetModelHandler extends ModelHandler<DelegateBatchSetModel> {

    /**
     * Defaults used when an attribute is unset: a fresh list, a 60 second timeout, ";" as the
     * delimiter and "{[" / "]}" as the variable braces.
     */
    @Override
    public final Object getDefaultAttribute(DelegateBatchSetModel model, String attrName) {
        if (DelegateBatchSetModel.DELEGATE_QUERY_LIST.equals(attrName)) {
            return new ArrayList();
        } else if (DelegateBatchSetModel.DELEGATE_TIME_OUT.equals(attrName)) {
            return 60;
        } else if (DelegateBatchSetModel.DELEGATE_QUERY_DELIMIT.equals(attrName)) {
            return ";";
        } else if (DelegateBatchSetModel.DELEGATE_QUERY_BRACE_START.equals(attrName)) {
            return "{[";
        } else if (DelegateBatchSetModel.DELEGATE_QUERY_BRACE_END.equals(attrName)) {
            return "]}";
        }
        return super.getDefaultAttribute(model, attrName);
    }

    @Override
    public void modelValdate(DelegateBatchSetModel model) throws Throwable {

        List<String> batchQuerySet = model.getTypedAttribute(DelegateBatchSetModel.DELEGATE_QUERY_LIST, List.class);
        // The list is cleared first so that validating the same model again does not add the
        // statements twice.
        batchQuerySet.clear();
        String rawQuerySet = model.getStringAttribute(DelegateBatchSetModel.DELEGATE_QUERY);
        // The delimiter is passed to String.split, which treats it as a regular expression; blank
        // pieces are dropped, so "A; ;B;" yields ["A", "B"].
        String delimiter = model.getStringAttribute(DelegateBatchSetModel.DELEGATE_QUERY_DELIMIT);

        /**
         * 기본적으로 Delimiter로 잘라낸 String을 담아둔다.
         */
        for (String perRawString : rawQuerySet.split(delimiter)) {
            String executeString = perRawString.trim();
            if (executeString.length() > 0) {
                batchQuerySet.add(executeString);
            }
        }//end for
        // Registration happens only after the list is filled, so a lookup by id finds the split
        // statements.
        DelegateQuerySetContext.getContext().registBatchSet(model);
        super.modelValdate(model);
    }//modelValdate

    public static final String getQuerySetName(DelegateBatchSetModel batchModel) {
        return batchModel.getId();
    }

    public static final Object executeDelegateQuerySetModel(String querySetId, ISelector selector) {
        DelegateBatchSetModel targetModel = DelegateQuerySetContext.getContext().lookupBatchSet(querySetId);
        if (null == targetModel) {
            // A missing id is returned as a RuntimeException rather than thrown, which keeps the
            // null-or-Throwable result convention.
            return new RuntimeException(ResourceContext.getBundledMessage("cannot.find.target.batch.model", querySetId));
        }
        return executeDelegateQuerySetModel(targetModel, selector);
    }

    public static final Object executeDelegateQuerySetModel(DelegateBatchSetModel batchModel, ISelector selector) {
        Connection conn = null;
        Statement stmt = null;
        String convertedString = null;
        try {
            conn = ConnectionPoolMasterService.getService().getConnection(batchModel.getStringAttribute(DelegateBatchSetModel.DELEGATE_CONNECTION_NAME));
            stmt = conn.createStatement();
            int timeout = batchModel.getNumericAttribute(DelegateBatchSetModel.DELEGATE_TIME_OUT).intValue();
            String braceStart = batchModel.getStringAttribute(DelegateBatchSetModel.DELEGATE_QUERY_BRACE_START);
            String braceEnd = batchModel.getStringAttribute(DelegateBatchSetModel.DELEGATE_QUERY_BRACE_END);
            List<String> batchQuerySet = batchModel.getTypedAttribute(DelegateBatchSetModel.DELEGATE_QUERY_LIST, List.class);

            // A timeout of zero or less leaves the Statement's timeout untouched.
            if (timeout > 0) {
                stmt.setQueryTimeout(timeout);
            }

            // Statements run in list order; the first failure skips the rest and goes to the
            // catch.
            for (String rawString : batchQuerySet) {
                if (null == selector) {
                    convertedString = rawString;
                } else {
                    // With a selector, text between braceStart and braceEnd is replaced through
                    // CommonTemplateUtil.getConvertString; without one, each statement runs
                    // verbatim.
                    convertedString = CommonTemplateUtil.getConvertString(rawString, selector, braceStart, braceEnd, false);
                }//else
                stmt.execute(convertedString);
            }//for
            // In auto-commit mode each statement is already committed as it runs; otherwise the
            // whole batch commits together here.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return null;
        } catch (Throwable thw) {
            if (null != conn) {
                try {
                    // Rollback discards uncommitted work from earlier statements; a failure of the
                    // rollback itself is only printed, so the original Throwable is still
                    // returned.
                    conn.rollback();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return thw;
        } finally {
            // Cleanup order: close the statement, call commit on any connection that was obtained,
            // then close it; commit errors are printed, not thrown.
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
    }//executeDelegateQuerySetModel
}//end of DelegateBatchSetModelHandler.java
