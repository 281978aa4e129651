/*
 * Configuration for DummySession that installs a CommonIoSessionEventListenerSupport as the event
 * listener and returns null as service info.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.service.net.core.IoServiceConfigAdapter;

public final class DummySessionConfig extends IoServiceConfigAdapter {

    public DummySessionConfig() {
        
        this.eventListener = new CommonIoSessionEventListenerSupport();
    }

    @Override
    public Object getServiceInfo() {

        return null;
    }
}
