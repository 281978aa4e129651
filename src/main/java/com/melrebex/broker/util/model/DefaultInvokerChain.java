package com.melrebex.broker.util.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 모델 메소드 하나의 MethodFilter 체인. 모델의 각 ProxyModelHandler 가 만든 필터를 차례로 호출하고,
 * 각 필터는 다음 필터를 NextFilter 로 받는다. 체인 끝은 null 을 반환한다.
 */
final class DefaultInvokerChain implements MethodFilter.NextFilter {

    final MethodFilter filter;

    final DefaultInvokerChain next;

    DefaultInvokerChain(ModelEntry entry, Method method) {

        this(makeFilters(entry, method), 0);
    }

    private DefaultInvokerChain(List<MethodFilter> filters, int index) {

        this.filter = index < filters.size() ? filters.get(index) : null;
        // The last node always holds a null filter and a null next, so n filters give n + 1 nodes
        // and invoking past the last filter returns null.
        this.next = (this.filter == null) ? null : new DefaultInvokerChain(filters, index + 1);
    }

    private static final List<MethodFilter> makeFilters(ModelEntry entry, Method method) {

        List<MethodFilter> filters = new ArrayList<MethodFilter>();

        for(ProxyModelHandler handler : entry.getHandlers()) {

            MethodFilter filter = handler.make(method);

            // Handlers that return no filter for this method are left out, so the chain holds only
            // the filters that apply.
            if(filter != null) {
                filters.add(filter);
            }
        }

        return filters;
    }

    @Override
    public final Object invoke(ProxyModel proxy, Object[] params) throws Throwable {

        return (filter == null) ? null : filter.invoke(next, proxy, params);
    }
}
