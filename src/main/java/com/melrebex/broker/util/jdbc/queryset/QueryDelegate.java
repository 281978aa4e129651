/*
 * Exposes delegate query-set execution as a JMX bean. On validation it binds itself with the root
 * JMX service under the configured service name. Each call looks up the query-set model by id and
 * passes it, with the selector, to DelegateQuerySetModelHandler.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.kernel.serivce.jmx.JMXRootService;
import com.melrebex.broker.util.ISelector;

public final class QueryDelegate implements QueryDelegateMBean {

    @Override
    public final Object executeDelegateQuerySetModel(String modelId, ISelector param) {
        return DelegateQuerySetModelHandler.executeDelegateQuerySetModel(DelegateQuerySetContext.getContext().lookupQuerySet(modelId), param);
    }

    @ValidationMethod
    private final void validateQueryDelegate() throws Exception {

        // The object name is the shared prefix plus bindName; for example, bindName "main" gives
        // "delegate.query:agent=main".
        JMXRootService.getService().bind(serviceName, JMXUtil.parseObjectName(OBJECT_NAME_PREFIX.concat(bindName), true), this, QueryDelegateMBean.class);
    }

    @MemberField(nullable = false)
    private String serviceName = null;

    @MemberField(nullable = false)
    private String bindName = null;
}
