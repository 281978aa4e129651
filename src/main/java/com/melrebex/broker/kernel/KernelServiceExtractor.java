/*
 * Collects the services that a URN enumeration yields and keeps only those that are instances of
 * the given type.
 */
package com.melrebex.broker.kernel;

import java.util.ArrayList;
import java.util.List;

public final class KernelServiceExtractor<T extends KernelService> extends KernelServiceEnumerator {
    final Class<T> type;
    final ArrayList<T> list = new ArrayList<T>();

    public KernelServiceExtractor(Class<T> type) {
        this.type = type;
    }

    /**
     * Synchronized because the shared list is cleared, filled by enumerate callbacks and then
     * copied; the copy keeps the next call from changing a list already returned.
     */
    public final synchronized List<T> getServices(String urn) {
        list.clear();
        KernelServiceContext.getServiceContext().enumerateService(urn, this);
        return new ArrayList<T>(list);
    }

    public void enumerate(KernelService service) {
        if (type.isInstance(service)) {
            list.add((T) service);
        }
    }
}
