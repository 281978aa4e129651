/*
 * A session that is opened as soon as it is built and discards everything written to it. It pairs
 * a DummyIoService with a DummySessionConfig and reports "[DUMMY]" for both endpoints. It also
 * hands out an IoFeature that always claims to be connected and never closed.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoFeature;
import com.melrebex.broker.service.net.core.IoFeatureAdapter;
import com.melrebex.broker.service.net.core.IoSessionImpl;

public final class DummySession extends IoSessionImpl {

	public DummySession() throws Exception {
		
		super(new DummyIoService(), new DummySessionConfig(), true);
		// Opened in the constructor, so callers receive a session that is already open.
		this.open();
	}

	@Override
	public final String getDestinationDescription() {
	
		return "[DUMMY]";
	}

	@Override
	public final String getSourceDescription() {

		return "[DUMMY]";
	}

	@Override
	protected void transferWrite(CommunicationBuffer buffer) {}
	
    @Override
    public IoFeature getIoFeature() {

        // A new feature object is built on every call, and none of its operations touch a
        // connection or change any state.
        return new IoFeatureAdapter(this) {
            
            @Override
            public void write(CommunicationBuffer buffer) throws Exception {}

            @Override
            public boolean isConnected() {
    
                return true;
            }

            @Override
            public boolean isClosed() {

                return false;
            }

            @Override
            public void interrupt() {}

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
    }
}
