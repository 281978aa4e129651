/*
 * Defines the fixed set of idle conditions reported to session listeners. Each one pairs a numeric
 * code with a message that is looked up from the resource bundle once, at class initialization.
 * The private constructor limits instances to the five constants, so callers can compare them by
 * reference or by getStatus.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.lang.ResourceContext;

public final class IdleStatus {
	/**
	 * Transaction idles use single-digit codes, communication idles use 11 and 12, and waiting
	 * uses 99.
	 */
	public static final int STATUS_READ_TRAN_IDLE = 1;
	public static final int STATUS_WRITE_TRAN_IDLE = 2;
	public static final int STATUS_READ_COMM_IDLE = 11;
	public static final int STATUS_WRITE_COMM_IDLE = 12;
	public static final int STATUS_WAIT_IDLE = 99;

	// idle for read
	//
	public static final IdleStatus READ_TRAN_IDLE = new IdleStatus(STATUS_READ_TRAN_IDLE,
			ResourceContext.getBundledMessage("idle.read.transaction"));

	// idle for write
	//
	public static final IdleStatus WRITE_TRAN_IDLE = new IdleStatus(STATUS_WRITE_TRAN_IDLE,
			ResourceContext.getBundledMessage("idle.write.transaction"));

	// idle for read
	//
	public static final IdleStatus READ_COMM_IDLE = new IdleStatus(STATUS_READ_COMM_IDLE,
			ResourceContext.getBundledMessage("idle.read.communication"));

	// idle for write
	//
	public static final IdleStatus WRITE_COMM_IDLE = new IdleStatus(STATUS_WRITE_COMM_IDLE,
			ResourceContext.getBundledMessage("idle.write.communication"));

	// idle for wait
	//
	public static final IdleStatus WAIT_IDLE = new IdleStatus(STATUS_WAIT_IDLE,
			ResourceContext.getBundledMessage("idle.wait.transaction"));

	final int status;
	final String message;

	private IdleStatus(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public final int getStatus() {
		return status;
	}

	public final String getMessage() {
		return message;
	}

	@Override
	public final String toString() {
		// Printing a status gives its bundled message rather than its code.
		return this.message;
	}
}
