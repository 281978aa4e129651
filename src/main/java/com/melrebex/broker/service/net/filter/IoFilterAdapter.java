/*
 * Gives each filter a pair of per-session byte streams, one for reading and one for writing,
 * stored as session attributes under names tied to the filter. The streams are created with the
 * session and looked up, or created on demand, by subclasses. They are removed and closed when the
 * session closes.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListenerAdapter;
import com.melrebex.broker.util.UniqueKey;

public abstract class IoFilterAdapter extends IoSessionEventListenerAdapter implements IoFilter {

    @Override
    public final void sessionCreated(IoSession session) {

        session.setAttribute(this.getReadBufferName(), BufferedRandomAccessStream.getInstance(session.getConfig().getBufferDepth()));
        session.setAttribute(this.getWriteBufferName(), BufferedRandomAccessStream.getInstance(session.getConfig().getBufferDepth()));

        super.sessionCreated(session);
    }

    @Override
    public void sessionClosed(IoSession session) {

        BufferedRandomAccessStream stream = null;
        stream = (BufferedRandomAccessStream) session.removeAttribute(this.getReadBufferName());
        ObjectFinalizer.close(stream);
        stream = (BufferedRandomAccessStream) session.removeAttribute(this.getWriteBufferName());
        ObjectFinalizer.close(stream);
        
        super.sessionClosed(session);
    }

	/**
	 * Resets both streams, first creating either one if it is absent.
	 */
	protected final void resetStream(IoSession session) throws Throwable {

		getReadBufferStream(session).reset();
		getWriteBufferStream(session).reset();
	}

	/**
	 * Creates a stream with depth 12 when the attribute is missing, as when sessionCreated has not
	 * run for this session.
	 */
	protected final BufferedRandomAccessStream getReadBufferStream(IoSession session) {

		BufferedRandomAccessStream stream = (BufferedRandomAccessStream) session.getAttribute(this.readBufferName);
		if (stream == null) {
		    stream = BufferedRandomAccessStream.getInstance(12);
			session.setAttribute(this.readBufferName, stream);
		}
		return stream;
	}

	protected final BufferedRandomAccessStream getWriteBufferStream(IoSession session) {

		BufferedRandomAccessStream stream = (BufferedRandomAccessStream) session.getAttribute(this.writeBufferName);
		if (stream == null) {
		    stream = BufferedRandomAccessStream.getInstance(12);
			session.setAttribute(this.writeBufferName, stream);
		}
		return stream;
	}

	private String readBufferName = null;

	/**
	 * Falls back to a generated unique key only when validation has not already set a name.
	 */
	public final String getReadBufferName() {

		if (this.readBufferName == null) {
			this.readBufferName = UniqueKey.getUniqueKey();
		}
		return this.readBufferName;
	}

	private String writeBufferName = null;

	public final String getWriteBufferName() {

		if (this.writeBufferName == null) {
			this.writeBufferName = UniqueKey.getUniqueKey();
		}
		return this.writeBufferName;
	}

    /**
     * Replaces both names with the filter name plus a suffix. It must run before sessions are
     * created; otherwise streams stored under the earlier keys can no longer be found.
     */
    @ValidationMethod
	public final void validateIoFilterAdapter() {

		this.readBufferName = this.getName().concat("-read-buffer");
		this.writeBufferName = this.getName().concat("-write-buffer");
	}
}
