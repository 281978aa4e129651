package com.melrebex.broker.service.net.core;

import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.io.TrafficMask;

/**
 * read/write state of a session.<br>
 * transaction: one read or write operation, comm: the transfer of one whole buffer (may take several transactions).<br>
 * watched by SessionIdleMonitoringService: a phase running longer than its timeout fires sessionIdle.
 */
public final class SessionTrafficMask implements MonitorTarget {

	final IoSessionImpl session;
	final TrafficMask traffic = TrafficMask.getInstance();

	// start time of the running phase, 0 when not running
	//
	long readTransactionTime = 0L, writeTransactionTime = 0L, readCommTime = 0L, writeCommTime = 0L;

	// last time a transfer ended
	//
	long lastTrafficTime = System.currentTimeMillis();

	/**
	 * Settable per session. The write and wait timeouts are read from the config on every check.
	 */
	long readTimeout;

	SessionTrafficMask(IoSessionImpl session) {
		this.session = session;
		this.readTimeout = session.getConfig().getDefaultReadTimeOut();
	}

	public synchronized long getReadTimeout() {
		return readTimeout;
	}

	public synchronized void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public synchronized void startReadTransaction() {
		traffic.startRead();
		readTransactionTime = System.currentTimeMillis();
	}

	public synchronized void endReadTransaction() {
		traffic.endRead();
		readTransactionTime = 0L;
		lastTrafficTime = System.currentTimeMillis();
	}

	public synchronized void startWriteTransaction() {
		traffic.startWrite();
		writeTransactionTime = System.currentTimeMillis();
	}

	/**
	 * @param force true when only making sure the transaction is over (finally), no transfer is counted
	 */
	public void endWriteTransaction(boolean force) {
		synchronized (this) {
			traffic.endWrite();
			writeTransactionTime = 0L;
			if (!force) {
				lastTrafficTime = System.currentTimeMillis();
			}
		}
		// an interrupted session closes once its pending writes are sent
		session.closeIfFlushed();
	}

	public synchronized void startReadComm() {
		// Only the first start records the time. The later transactions of the same comm keep it,
		// so the comm timeout spans the whole buffer.
		if (readCommTime == 0L) {
			readCommTime = System.currentTimeMillis();
		}
	}

	public synchronized void endReadComm() {
		readCommTime = 0L;
		lastTrafficTime = System.currentTimeMillis();
	}

	public synchronized void startWriteComm() {
		if (writeCommTime == 0L) {
			writeCommTime = System.currentTimeMillis();
		}
	}

	public synchronized void endWriteComm() {
		writeCommTime = 0L;
		lastTrafficTime = System.currentTimeMillis();
	}

	public synchronized boolean isInReadTransaction() {
		return traffic.isInRead();
	}

	public synchronized boolean isInWriteTransaction() {
		return traffic.isInWrite();
	}

	public synchronized boolean isInTransaction() {
		return traffic.isInTransaction();
	}

	/**
	 * idle check, true when the session is closed (monitoring ends)
	 */
	@Override
	public boolean monitor() {
		// A closed session stops monitoring without firing any event.
		if (session.isClosed()) {
			return true;
		}
		IdleStatus status = checkIdle(System.currentTimeMillis());
		if (status != null) {
			// Fired outside the checkIdle lock. A listener may close the session, and the return
			// value reports that.
			session.listeners.sessionIdle(session, status);
		}
		return session.isClosed();
	}

	// a comm counts only between its transactions; the phase found idle restarts its clock, so it fires once per timeout
	//
	private synchronized IdleStatus checkIdle(long now) {
		IoServiceConfig config = session.getConfig();
		// At most one status per call, in this priority order. Any others are found on later
		// checks.
		if (isOver(readTransactionTime, readTimeout, now)) {
			readTransactionTime = now;
			return IdleStatus.READ_TRAN_IDLE;
		}
		if (isOver(writeTransactionTime, config.getDefaultWriteTimeOut(), now)) {
			writeTransactionTime = now;
			return IdleStatus.WRITE_TRAN_IDLE;
		}
		if (!traffic.isInRead() && isOver(readCommTime, readTimeout, now)) {
			readCommTime = now;
			return IdleStatus.READ_COMM_IDLE;
		}
		if (!traffic.isInWrite() && isOver(writeCommTime, config.getDefaultWriteTimeOut(), now)) {
			writeCommTime = now;
			return IdleStatus.WRITE_COMM_IDLE;
		}
		if (!traffic.isInTransaction() && isOver(lastTrafficTime, config.getDefaultWaitTimeOut(), now)) {
			lastTrafficTime = now;
			return IdleStatus.WAIT_IDLE;
		}
		return null;
	}

	private static boolean isOver(long since, long timeout, long now) {
		// A start of 0 means not running, and a timeout of 0 or less disables the check. Example:
		// since 1000, timeout 500, now 1500 gives over.
		return since > 0L && timeout > 0L && now - since >= timeout;
	}

	@Override
	public String toString() {
		return String.valueOf(session).concat(traffic.toString());
	}
}
