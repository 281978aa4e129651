package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.model.AttributeField;
import com.melrebex.broker.model.AttributeModel;

/**
 * DelegateBatchSetModel 의 Attribute 정의.
 */
public interface DelegateBatchSetModel extends AttributeModel {

    /**
     * Connection-Pool Name(Data-Base Connection Service), for connection service or data access service
     *
     * data type=java.lang.String
     */
    @AttributeField(type = 0)
    String DELEGATE_CONNECTION_NAME = "delegate-connection-name";
    /**
     * the query string target to execute
     *
     * data type=java.lang.String
     */
    @AttributeField(type = 7)
    String DELEGATE_QUERY = "delegate-query";
    /**
     * Query and Query Delimiter
     *
     * data type=java.lang.String
     */
    @AttributeField(type = 0)
    String DELEGATE_QUERY_DELIMIT = "delegate-query-delimit";
    /**
     * the string target begin, on find for variable attribute for query execute message
     *
     * data type=java.lang.String
     */
    @AttributeField(type = 0)
    String DELEGATE_QUERY_BRACE_START = "delegate-query-brace-start";
    /**
     * the string target end, on find for variable attribute for query execute message
     *
     * data type=java.lang.String
     */
    @AttributeField(type = 0)
    String DELEGATE_QUERY_BRACE_END = "delegate-query-brace-end";

    /**
     * Batch Query TimeOut
     */
    @AttributeField(type = 1)
    String DELEGATE_TIME_OUT = "delegate-time-out";

    /**
     * the converted query string involved be List for Statement
     *
     * data type=java.util.List<String>
     */
    @AttributeField(type = 4, serialize = false)
    String DELEGATE_QUERY_LIST = "delegate-query-list";
}//end of DelegateBatchSetModel.java
