/*
 * A timer for immediate single runs. It reports itself finished, stopped and suspended, never on
 * time or activated, and has no next time (-1) and no attributes. Its state-changing calls do
 * nothing.
 */
package com.melrebex.broker.service.scheduler;

import java.util.Map;

/**
 * <p>
 * 즉시 1회 수행을 위한 one time timer
 */
public final class OneTimeTimer implements ITimer {

	public void activate() {
	}

	public Map<String, Object> getAttr() {
		return null;
	}

	public Object getAttribute(String attrName) {
		return null;
	}

	public void setAttribute(String attrName, Object value) {
	}

	public void commit(long current) {
	}

	public void deActivate() {
	}

	public long getCurrentTime() {
		// The registered time is always the moment of the call, since the timer keeps no state.
		return System.currentTimeMillis();
	}

	public long getEndTime() {
		return 0L;
	}

	public long getNextTime() {
		return -1;
	}

	public long getStartTime() {
		return -1L;
	}

	public short getType() {
		return ITimer.ONETIME_PATTERN;
	}

	public boolean isActivated() {
		return false;
	}

	public boolean isFinish(long current) {
		return true;
	}

	public boolean isOnTime(long current) {
		return false;
	}

	public boolean isStopped(long current) {
		return true;
	}

	public boolean isSuspend() {
		return true;
	}

	public void resume() {
	}

	public void stop() {
	}

	public void suspend() {
	}
}
