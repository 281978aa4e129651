/*
 * Holds one parameterized query as an attribute model and runs it through a pluggable connection
 * provider. Validation parses the raw query, whose variables sit between the brace markers, into a
 * prepared query and an ordered parameter list, then registers the model in DelegateQueryContext.
 * Execution prepares the converted query and binds each parameter from an ISelector. It returns an
 * ISheet for a result set or an Integer update count, which executeQuery and executeUpdate then
 * unwrap. Failures are routed to ExceptionGW, after which these methods return null or -1.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.FinalFieldMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.jdbc.CommonJdbcUtil;
import com.melrebex.broker.util.jdbc.PreparedQueryParseListener;
import com.melrebex.broker.util.jdbc.ResultSetTransferTableWrapper;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractor;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractorContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DelegateQuery Default Model<br/>
 */
public final class DelegateQuery extends AttrBaseModel {

    private static final long serialVersionUID = 7276182319094433940L;

    /**
     * Query ID Attribute Key<br/>
     */
    public static final String DELEGATE_ID = "delegate-id";
    /**
     * Connection Provider<br/>
     */
    public static final String DELEGATE_CONNECTION_PROVIDER = "delegate-connection-privider";
    public static final String DELEGATE_QUERY = "delegate-query";
    public static final String DELEGATE_QUERY_BRACE_START = "delegate-query-brace-start";
    public static final String DELEGATE_QUERY_BRACE_END = "delegate-query-brace-end";

    /**
     * These three are set by validation, not by configuration: the converted query for
     * prepareStatement, the parse Throwable, and the ordered InnerElement list. Each outcome fills
     * one of them and nulls the others.
     */
    public static final String DELEGATE_CONVERT_QUERY = "delegate-convert-query";
    public static final String DELEGATE_CONVERT_ERROR = "delegate-convert-error";
    public static final String DELEGATE_PARAMETER_LIST = "delegate-parameter-list";

    /**
     * Collects the values of the constants whose names start with "DELEGATE_"; isValidAttrName
     * returns false for any other name.
     */
    static final FinalFieldMap<String> FIELD_TYPE_ENTRY = new FinalFieldMap<String>(DelegateQuery.class, "DELEGATE_", true);

    /**
     * DELEGATE_ 상수 값에 해당하는 Attribute 이름인지 확인한다.
     *
     * @param attrName
     * @return boolean
     */
    @Override
    protected boolean isValidAttrName(String attrName) {
        return FIELD_TYPE_ENTRY.containConstantValue(attrName);
    }

    @Override
    public final Object getDefaultAttribute(String attrName) {
        // A new list is created on each call; names not listed here default to null.
        if (DELEGATE_PARAMETER_LIST.equals(attrName)) {
            return new ArrayList();
        } else if (DELEGATE_QUERY_BRACE_START.equals(attrName)) {
            return "{[";
        } else if (DELEGATE_QUERY_BRACE_END.equals(attrName)) {
            return "]}";
        }
        return null;
    }

    @Override
    public final String toString() {
        // The buffer comes from a ResourceContext pool and is handed back in finally, after
        // toString has copied its contents.
        StringBuffer appender = null;
        try {
            appender = ResourceContext.getAppendable();
            // The output has two lines: "ID:" with the id, a CRLF, then "QUERY:" with the raw
            // query.
            appender.append("ID:").append(getStringAttribute(DelegateQuery.DELEGATE_ID)).append("\r\n");
            appender.append("QUERY:").append(getStringAttribute(DelegateQuery.DELEGATE_QUERY));
            return appender.toString();
        } finally {
            ResourceContext.recycleAppendable(appender);
        }
    }

    /**
     * Query를 실행하여 결과 Sheet를 돌려준다.
     *
     * @param selector
     * @return ISheet
     */
    public final ISheet executeQuery(ISelector selector) {
        Object result = null;
        try {
            // The shared executor returns an ISheet, an Integer, or null after a reported failure;
            // extractResultSet accepts only the sheet.
            result = this.executeDelegateQuerySetModel(selector);
            return this.extractResultSet(result);
        } catch (Throwable thw) {
            // On failure the partial result is finalized before the error is reported with this
            // model's ID and query.
            ObjectFinalizer._finalize(result);
            ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("execute.query.error", this.toString()), thw);
            return null;
        }
    }//executeQuery

    public final int executeUpdate(ISelector selector) {
        Object result = null;
        try {
            result = executeDelegateQuerySetModel(selector);
            // Only an Integer count passes here; a sheet produced by a SELECT goes to the error
            // path.
            return extractAffectCount(result);
        } catch (Throwable thw) {
            ObjectFinalizer._finalize(result);
            ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("execute.update.error", this.toString()), thw);
            return -1;
        }
    }

    public final Object executeDelegateQuerySetModel(ISelector selector) {
        // The provider must already be stored as an attribute; it supplies the connection here and
        // takes it back in finally.
        DelegateQueryConnectionProvider provider = (DelegateQueryConnectionProvider) this.getTypedAttribute(DELEGATE_CONNECTION_PROVIDER, DelegateQueryConnectionProvider.class);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ISheet transferTable = null;

        try {
            conn = provider.getConnection(this);
            // createStatement returns null when validation could not convert the query.
            stmt = this.createStatement(conn);

            if (null != selector) {
                this.setParameter(stmt, selector);
            }
            /**
             * 이제 말 그대로 Execute함!!!<br/>
             */
            if (stmt.execute()) {
                // A true execute result means a result set, which is wrapped as an ISheet through
                // ResultSetTransferTableWrapper; rs itself is still closed in finally.
                rs = stmt.getResultSet();
                transferTable = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
                return transferTable;
            }//if
            // Otherwise the update count is returned boxed as an Integer, after a commit unless
            // the connection is in auto-commit mode.
            int updateCount = stmt.getUpdateCount();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return updateCount;
        } catch (Throwable thw) {
            ObjectFinalizer.close(transferTable);
            // The message carries the converted query text; the method returns null if
            // filterThrowable returns.
            ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("execute.queryset.error", this.getStringAttribute(DELEGATE_CONVERT_QUERY)), thw);
            return null;
        } finally {
            // Cleanup runs on every path: close the result set and statement, commit when
            // auto-commit is off, then return the connection to the provider, even when
            // getConnection failed and conn is null.
            ObjectFinalizer.close(rs);
            ObjectFinalizer.close(stmt);
            if (null != conn) {
                try {
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (SQLException thw) {
                    thw.printStackTrace();
                }
            }
            provider.releaseConnection(conn);
        }
    }//executeDelegateQuerySetModel

    /**
     * Counterpart of extractResultSet for updates, e.g. an UPDATE touching 3 rows arrives as
     * Integer 3 and is returned unchanged.
     */
    final int extractAffectCount(Object result) {
        if (result instanceof Integer) {
            return (Integer) result;
        }
        ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("target.result.is.select.type", result.getClass().getName()));
        return -1;
    }

    final ISheet extractResultSet(Object result) {
        if (result instanceof ISheet) {
            return (ISheet) result;
        }
        ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("target.result.is.update.type", result.getClass().getName()));
        return null;
    }

    final PreparedStatement createStatement(Connection conn) throws Exception {
        // The converted query exists only if validation succeeded; finishWithError leaves it null
        // and stores the cause in DELEGATE_CONVERT_ERROR.
        String converted = this.getStringAttribute(DelegateQuery.DELEGATE_CONVERT_QUERY);

        if (null == converted) {
            Throwable parseThw = (Throwable) this.getTypedAttribute(DelegateQuery.DELEGATE_CONVERT_ERROR, Throwable.class);
            // The stored parse Throwable is reported together with the raw query text.
            ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("convert.error.query.set", this.getStringAttribute(DelegateQuery.DELEGATE_QUERY)), parseThw);
            return null;
        }//if
        return conn.prepareStatement(converted);
    }

    final void setParameter(final PreparedStatement stmt, final ISelector selector) throws Exception {

        /**
         * Selector에서 Query의 Parameter 값을 가져와 Statement에 설정한다.
         */

        ColumnValueExtractor handleSet = ColumnValueExtractorContext.getContext().lookupBaseOnInstance(stmt);
        Object value = null;

        List<InnerElement> parameterElementList = (List<InnerElement>) this.getTypedAttribute(DELEGATE_PARAMETER_LIST, List.class);
        // Parameters are bound in list order, which is the order the parser reported them; JDBC
        // indices start at 1, hence inc + 1.
        for (int inc = 0, max = parameterElementList.size(); inc < max; inc++) {
            InnerElement element = parameterElementList.get(inc);
            //이 구간에서 Decode는 수행되지 않는다.
            value = selector.getObject(element.mappingIndex);
            // A null selector value falls back to the default string taken from the query text.
            value = (null == value) ? element.defaultIndex : value;
            // Types 101, 102 and 103 build LIKE patterns: the value "kim" becomes "%kim", "kim%"
            // and "%kim%" respectively; other types pass the value unchanged.
            switch (element.type) {
                case 101:
                    value = "%" + value.toString();
                    break;
                case 102:
                    value = value.toString() + "%";
                    break;
                case 103:
                    value = "%" + value.toString() + "%";
                    break;
                default:
                    break;
            }//switch
            // typeIndex is the column type code produced by ParamConstants, and handleSet binds
            // the value according to that code.
            handleSet.setStatement(stmt, inc + 1, element.typeIndex, value);
        }//for
    }//setParameter

    /**
     * Runs as the model's validation step: parse the query, fill the converted-query attributes
     * through the listener, then register this model with DelegateQueryContext.
     */
    @ValidationMethod
    private final void validateDelegateQuery() {
        /**
         * Query에서 Varible을 추출해 내어 List에 담아둔다.
         */
        InnerPreparedQueryParseListener listener = new InnerPreparedQueryParseListener(this);
        // When the brace attributes are not configured, getDefaultAttribute supplies "{[" and
        // "]}".
        CommonJdbcUtil.loadParameterInfoFromQuery(listener, this.getStringAttribute(DELEGATE_QUERY),
                this.getStringAttribute(DELEGATE_QUERY_BRACE_START),
                this.getStringAttribute(DELEGATE_QUERY_BRACE_END));
        DelegateQueryContext.getContext().registQuerySet(this);
    }//validateDelegateQuery

    /**
     * Receives parse events and writes their outcome into the owning model; start resets the
     * collected list.
     */
    private static class InnerPreparedQueryParseListener implements PreparedQueryParseListener {

        private final List<InnerElement> list = new ArrayList<InnerElement>();
        final DelegateQuery model;

        InnerPreparedQueryParseListener(DelegateQuery model) {
            this.model = model;
        }//Constructor

        @Override
        public void start() {
            list.clear();
        }

        @Override
        public final void addParameter(int parameterPrefixType, String mappingIndex, String defaultIndex, String typeIndex) {
            // Elements keep the order in which the parser reports them, and that order gives each
            // parameter's bind position.
            list.add(new InnerElement(parameterPrefixType, mappingIndex, defaultIndex, typeIndex));
        }

        @Override
        public final void finishWithError(Throwable thw) {
            // On error the converted query and the list are nulled, so createStatement reports the
            // stored cause instead of preparing an earlier query.
            model.setAttribute(DelegateQuery.DELEGATE_CONVERT_ERROR, thw);
            model.setAttribute(DelegateQuery.DELEGATE_CONVERT_QUERY, null);
            model.setAttribute(DELEGATE_PARAMETER_LIST, null);
        }

        @Override
        public final void finishWithResult(String refinedQuery) {
            // On success the listener's own list becomes the model's parameter list and any
            // earlier error is cleared.
            model.setAttribute(DelegateQuery.DELEGATE_CONVERT_QUERY, refinedQuery);
            model.setAttribute(DELEGATE_PARAMETER_LIST, list);
            model.setAttribute(DelegateQuery.DELEGATE_CONVERT_ERROR, null);
        }

    }//InnerPreparedQueryParseListener

    /**
     * One bind parameter: its prefix type (101 to 103 add LIKE wildcards), the selector key, the
     * fallback value and the column type code.
     */
    static class InnerElement {

        public final int type;
        public final String mappingIndex;
        public final String defaultIndex;
        public final int typeIndex;

        public InnerElement(int type, String mappingIndex, String defaultIndex, String typeIndex) {
            this.type = type;
            this.mappingIndex = mappingIndex;
            this.defaultIndex = defaultIndex;
            // The type name from the query text is converted here, once, into an int code.
            this.typeIndex = ParamConstants.getGeneralColumnType(typeIndex);
        }//Constructor
    }//class InnerElement
}//end of DelegateQuery.java
