/*
 * Base session holding the state machine INIT, OPEN, INTERRUPTED, CLOSING, CLOSED guarded by lock,
 * plus attributes, the listener list and the encode, filter and transfer write pipe. open runs
 * doOpen, moves to OPEN, fires sessionCreated and adds the traffic mask to
 * SessionIdleMonitoringService. close runs doClose and closes the IoFeature once, firing
 * sessionClosed and dispose only for sessions that left INIT. Incoming bytes go through
 * transferRead to the filter chain and, through transferMessage, to the decoder and the listeners.
 * Subclasses supply transferWrite, getIoFeature and, for queued writes, hasWriteItem.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.SessionIdleMonitoringService;
import com.melrebex.broker.service.net.filter.IoFilterChain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * base of every session: open/close state, attributes, event dispatch and the codec/filter pipe.<br>
 * the subclass moves the bytes (transferWrite, IoFeature).
 */
public abstract class IoSessionImpl implements IoSession {

	/**
	 * The values are ordered so close can test status >= STATE_CLOSING and isClosing status >=
	 * STATE_INTERRUPTED; renumbering breaks those range checks.
	 */
	static final int STATE_INIT = 0;
	static final int STATE_OPEN = 1;
	// interrupted: closes as soon as the pending writes are sent
	static final int STATE_INTERRUPTED = 2;
	static final int STATE_CLOSING = 3;
	static final int STATE_CLOSED = 4;

	private final IoService service;
	private final IoServiceConfig config;
	// blocked session: opened by its owner, not by a processor
	private final boolean blocked;
	private final long creationTime = System.currentTimeMillis();
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * lock guards status changes and is the monitor openJoin waits on. writeLock serializes
	 * encoding, filtering and transferWrite so buffers of concurrent writes do not interleave.
	 */
	private final Object lock = new Object();
	private final Object writeLock = new Object();
	/**
	 * volatile so unlocked readers such as isConnected, isClosed and closeIfFlushed see the latest
	 * state.
	 */
	private volatile int status = STATE_INIT;
	private String sessionId = null;

	protected final SessionTrafficMask mask;

	// the config's listeners first, then the ones registered on this session
	//
	final IoSessionEventListenerSupportAdapter listeners = new IoSessionEventListenerSupportAdapter() {
		@Override
		protected void rebuildListeners() {}
	};

	protected IoSessionImpl(IoService service, IoServiceConfig config, boolean blocked) {
		this.service = service;
		this.config = config;
		this.blocked = blocked;
		// SessionTrafficMask reads the read timeout through getConfig, so this must stay after
		// config is assigned.
		this.mask = new SessionTrafficMask(this);
		// The config's listener is added first, so it runs ahead of any listener registered on the
		// session later.
		listeners.add(config.getEventListener());
	}

	protected abstract void transferWrite(CommunicationBuffer buffer);

	protected void doOpen() throws Exception {}

	protected void doClose() {}

	/**
	 * runs the incoming filters over the received bytes
	 */
	public static void transferRead(IoSession session, CommunicationBuffer buffer) throws Throwable {
		if (buffer == null) {
			return;
		}
		session.getIoFilterChain().fireIncomming(session, buffer);
	}

	/**
	 * decodes the filtered bytes and hands each message to the listeners
	 */
	public static void transferMessage(IoSession session, CommunicationBuffer buffer) throws Throwable {
		// A buffer with two messages gives two decode calls and two messageArrived dispatches when
		// the decoder consumes each fully; a null from the decoder ends the loop even if bytes
		// remain. The messageArrived result is ignored, and the cast requires an IoSessionImpl.
		if (buffer.getRemain() == 0) {
			return;
		}
		InputStream in = null;
		try {
			in = buffer.getInputStream();
			do {
				Object message = session.getConfig().getDecoder().decode(session, in);
				if (message == null) {
					break;
				}
				((IoSessionImpl) session).listeners.messageArrived(session, message);
			} while (in.available() > 0);
		} finally {
			// Closes the stream even when decoding or a listener throws.
			ObjectFinalizer.close(in);
		}
	}

	@Override
	public boolean open() {
		synchronized (lock) {
			// A repeated open skips doOpen and returns true only if the session is already OPEN.
			if (status != STATE_INIT) {
				return status == STATE_OPEN;
			}
		}
		try {
			doOpen();
			synchronized (lock) {
				// Rechecked because another open or a close may have changed the state while
				// doOpen ran outside the lock; only a thread that still sees INIT marks it OPEN
				// and fires sessionCreated.
				if (status != STATE_INIT) {
					return status == STATE_OPEN;
				}
				status = STATE_OPEN;
				lock.notifyAll();
			}
			listeners.sessionCreated(this);
			SessionIdleMonitoringService.getService().add(mask);
			return true;
		} catch (Throwable thw) {
			// The failure goes only to the config's listener. If doOpen failed, status is still
			// INIT and close skips sessionClosed and dispose; if a sessionCreated listener failed,
			// status is OPEN and close fires them.
			config.getEventListener().exceptionCaught(this, thw);
			close();
			return false;
		}
	}

	/**
	 * a blocked session is opened here; otherwise waits until its processor opened (or closed) it
	 */
	@Override
	public boolean openJoin(long waitTime) {
		if (blocked) {
			return open();
		}
		// A waitTime of zero or less returns at once. Example: with 500 and the session still INIT
		// after 500 ms, time drops to zero or below, the loop breaks and the result is false.
		long limit = System.currentTimeMillis() + waitTime;
		synchronized (lock) {
			while (status == STATE_INIT) {
				long time = limit - System.currentTimeMillis();
				if (time <= 0) {
					break;
				}
				Reflector.delay(lock, time);
			}
			return status == STATE_OPEN;
		}
	}

	@Override
	public void close() {
		int prev;
		synchronized (lock) {
			prev = status;
			// Only the first caller proceeds; calls during CLOSING or after CLOSED return at once.
			if (prev >= STATE_CLOSING) {
				return;
			}
			status = STATE_CLOSING;
		}
		try {
			doClose();
			getIoFeature().close();
			// A session closed before it opened never fired sessionCreated, so it gets no
			// sessionClosed or dispose either.
			if (prev != STATE_INIT) {
				listeners.sessionClosed(this);
				listeners.dispose(this);
			}
		} catch (Throwable thw) {
			// Errors are logged, not thrown, and the finally block still sets CLOSED and wakes
			// waiters, so every close that passes the state check ends in STATE_CLOSED.
			CommonLogGW.error(ResourceContext.getBundledMessage("session.close.error", toString()), thw);
		} finally {
			synchronized (lock) {
				status = STATE_CLOSED;
				lock.notifyAll();
			}
		}
	}

	/**
	 * stops the session: at once, or after the pending writes of an open session are sent
	 */
	@Override
	public void interrupt() {
		boolean flush;
		synchronized (lock) {
			// Only an OPEN session can defer its close. An open session with queued writes becomes
			// INTERRUPTED and closes through closeIfFlushed when a write transaction ends; any
			// other state, or no queued writes, closes now.
			flush = status == STATE_OPEN;
			if (flush) {
				status = STATE_INTERRUPTED;
			}
		}
		if (!flush || !hasWriteItem()) {
			close();
		}
	}

	final void closeIfFlushed() {
		// Reads status without the lock; close rechecks under the lock, so a duplicate call does
		// nothing.
		if (status == STATE_INTERRUPTED && !hasWriteItem()) {
			close();
		}
	}

	/**
	 * @return true while written messages wait to be sent (asynchronous sessions)
	 */
	public boolean hasWriteItem() {
		// The base returns false, so interrupt closes such a session at once.
		return false;
	}

	protected void validateConnection() {
		// Fails unless the state is OPEN and the IoFeature is open and connected; an INTERRUPTED
		// session counts as not connected, so write refuses new messages after interrupt.
		if (!isConnected()) {
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("session.not.connected", toString()));
		}
	}

	@Override
	public void write(Object message) throws Exception {
		validateConnection();
		synchronized (writeLock) {
			CommunicationBuffer buffer = config.getEncoder().encode(this, message);
			// An encoder returning null means nothing is sent.
			if (buffer == null) {
				return;
			}
			try {
				// The message rides on the buffer through the filters; if a filter throws, the
				// buffer is closed and the error rethrown, so transferWrite never sees it.
				buffer.setAttach(message);
				getIoFilterChain().fireOutgoing(this, buffer, true);
			} catch (Throwable thw) {
				ObjectFinalizer.close(buffer);
				throw ExceptionGW.filterException(thw);
			}
			transferWrite(buffer);
		}
	}

	@Override
	public final IoServiceConfig getConfig() {
		return config;
	}

	@Override
	public IoService getService() {
		return service;
	}

	@Override
	public IoFilterChain getIoFilterChain() {
		return config.getIoFilterChain();
	}

	@Override
	public SessionTrafficMask getTrafficMask() {
		return mask;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public boolean isConnected() {
		return status == STATE_OPEN && !getIoFeature().isClosed() && getIoFeature().isConnected();
	}

	@Override
	public boolean isClosing() {
		// True for INTERRUPTED, CLOSING and CLOSED alike.
		return status >= STATE_INTERRUPTED;
	}

	@Override
	public boolean isClosed() {
		return status == STATE_CLOSED;
	}

	@Override
	public Object getAttribute(String name) {
		// All attribute access locks the map itself.
		synchronized (attributes) {
			return attributes.get(name);
		}
	}

	@Override
	public Object setAttribute(String name, Object value) {
		synchronized (attributes) {
			return attributes.put(name, value);
		}
	}

	@Override
	public Object removeAttribute(String name) {
		synchronized (attributes) {
			return attributes.remove(name);
		}
	}

	@Override
	public boolean containsAttribute(String name) {
		synchronized (attributes) {
			return attributes.containsKey(name);
		}
	}

	@Override
	public List<String> getAttributeKeys() {
		synchronized (attributes) {
			// Returns a copy, so callers can iterate it while other threads change attributes.
			return new ArrayList<String>(attributes.keySet());
		}
	}

	@Override
	public void registEventListener(IoSessionEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeEventListener(IoSessionEventListener listener) {
		listeners.remove(listener);
	}
}
