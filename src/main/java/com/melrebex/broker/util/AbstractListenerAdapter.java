/*
 * Holds an ordered list of listeners for subclasses to iterate. It refuses to add a listener that
 * is already present. Duplicate adds and removals of absent listeners are reported through
 * ExceptionGW.filterMessage instead of being thrown.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * 同一リスナの重複登録を防ぎつつリスナを保持する汎用アダプタ
 */
public abstract class AbstractListenerAdapter<T extends EventListener> {

    final ArrayList<T> list = new ArrayList<T>();

    protected AbstractListenerAdapter() {
    }

    public final synchronized void addListener(T listner) {
        // contains compares with equals, so an equal but distinct listener also counts as a
        // duplicate.
        if (list.contains(listner)) {
            ExceptionGW.filterMessage(
                0x01FFFF,
                ResourceContext.getBundledMessage(
                    "cannot.regist.same.listener.twice",
                    listner.toString()
                )
            );
            return;
        }

        list.add(listner);
    }

    public final synchronized void removeListener(T listner) {
        if (list.contains(listner)) {
            list.remove(listner);
            return;
        }
        ExceptionGW.filterMessage(
            0x01FFFF,
            ResourceContext.getBundledMessage(
                "cannot.remove.unregist.listener",
                listner.toString()
            )
        );
    }

    /**
     * Returns the live list rather than a copy, so iteration outside the synchronized methods can
     * see concurrent changes.
     */
    protected final List<T> getListeners() {
        return list;
    }
}
