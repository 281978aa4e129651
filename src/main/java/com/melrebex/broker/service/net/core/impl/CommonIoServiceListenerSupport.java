/*
 * Keeps a list of IoServiceListener objects and relays service activation and deactivation to each
 * of them in registration order. Adding and removing are synchronized. A duplicate add or the
 * removal of an unknown listener throws a RuntimeException. Until the first addListener call there
 * is no list, so events are simply dropped.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.service.net.core.IoService;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoServiceListener;
import com.melrebex.broker.service.net.core.IoServiceListenerSupport;

import java.util.ArrayList;

public final class CommonIoServiceListenerSupport implements IoServiceListenerSupport {

    /**
     * Stays null until the first addListener, which is why every method checks it first.
     */
    ArrayList<IoServiceListener> list = null;

    @Override
    synchronized public void addListener(IoServiceListener listener) {
        if (list == null) {
            list = new ArrayList<IoServiceListener>();
        }
        // contains compares with equals, so a listener equal to one already held counts as
        // registered.
        if (list.contains(listener)) {
            throw new RuntimeException("already regist listener");
        } else {
            list.add(listener);
        }
    }

    @Override
    synchronized public void removeListener(IoServiceListener listener) {
        // Removing before any add, or removing the same listener twice, throws instead of doing
        // nothing.
        if (list == null || list.contains(listener) == false) {
            throw new RuntimeException("list is null or not contain..");
        } else {
            list.remove(listener);
        }
    }

    @Override
    public void serviceActivated(IoService service, IoServiceConfig config) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            IoServiceListener listener = list.get(i);
            listener.serviceActivated(service, config);
        }
    }

    @Override
    public void serviceDeactivated(IoService service, IoServiceConfig config) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            IoServiceListener listener = list.get(i);
            listener.serviceDeactivated(service, config);
        }
    }

}
