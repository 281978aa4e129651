/*
 * Keeps named entries, keyed by each item's getName(), in one of two stores chosen at
 * construction: a HashMap from the no-argument constructor, or a Cache built from a controller and
 * limit, with the other field left null. bind writes to whichever store is in use and logs when a
 * name is replaced. lookup reads from the same store and falls back to a default entry when
 * StringUtils.isNull(name, true) holds. Registration failures are passed to ExceptionGW and
 * reported as false rather than thrown.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.Identity;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.cache.Cache;
import com.melrebex.broker.util.cache.CacheController;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIdentityContainer<T extends Identity> {

    final Cache<T> cache;
    final Map<String, T> map;

    /**
     * Returned by lookup for a null-like name; while it is null, such lookups throw instead.
     */
    T defaultEntry = null;

    protected AbstractIdentityContainer() {
        this.cache = null;
        this.map = new HashMap<>();
    }

    protected AbstractIdentityContainer(CacheController<T> controller, int limit) {
        this.cache = Cache.getCache(controller, limit);
        this.map = null;
    }

    public final void setDefaultEntry(T item) {
        if (this.defaultEntry != null) {
            CommonLogGW.info(
                ResourceContext.getBundledMessage(
                    "default.entry.changed",
                    defaultEntry.toString(),
                    item.toString()
                )
            );
        }
        this.defaultEntry = item;
    }

    /**
     * Synchronized so that map writes are serialized; a null cache means the map constructor was
     * used.
     */
    public final synchronized boolean bind(T item) {
        return cache == null ? registMap(item) : registCache(item);
    }

    private final boolean registCache(T item) {
        try {
            // A false return from the cache is taken to mean the name was already present, so it
            // is logged as an update and the bind still counts as a success.
            if (!cache.registCache(item.getName(), item)) {
                // 既に存在していた場合
                CommonLogGW.info(
                    ResourceContext.getBundledMessage(
                        "entry.update",
                        item.toString()
                    )
                );
            }
            return true;
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(
                ResourceContext.getBundledMessage(
                    "entry.create.error",
                    item.toString()
                ),
                thw
            );
            return false;
        }
    }

    private final boolean registMap(T item) {
        try {
            // put returns the previous value for the name, so a non-null tmp means an existing
            // entry was overwritten.
            T tmp = map.put(item.getName(), item);
            if (tmp != null) {
                // 既に存在していた場合
                CommonLogGW.info(
                    ResourceContext.getBundledMessage(
                        "entry.update",
                        item.toString()
                    )
                );
            }
            return true;
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(
                ResourceContext.getBundledMessage(
                    "entry.create.error",
                    item.toString()
                ),
                thw
            );
            return false;
        }
    }

    public final T lookup(String name) {
        // lookup never returns null: a null-like name gives the default or throws if none is set,
        // and an unknown name throws RuntimeException.
        if (StringUtils.isNull(name, true)) {
            if (defaultEntry == null) {
                throw new RuntimeException(
                    ResourceContext.getBundledMessage("default.entry.is.not.assigned")
                );
            }
        } else {
            // Map reads go through the synchronized getFromMap so they do not race with bind.
            T item = cache == null ? getFromMap(name) : cache.getCache(name);
            if (item == null) {
                throw new RuntimeException(
                    ResourceContext.getBundledMessage(
                        "cannot.find.named.entry",
                        name
                    )
                );
            }
            return item;
        }
        return defaultEntry;
    }

    private synchronized T getFromMap(String name) {
        return map.get(name);
    }

    /**
     * Has no effect on a map-backed container.
     */
    protected final void registController(CacheController<T> controller) {
        if (cache != null) {
            cache.setController(controller);
        }
    }
}
