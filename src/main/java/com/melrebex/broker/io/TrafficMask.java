/*
 * Tracks a read flag and a write flag as two independent slots of a two-slot BitSwitch. Instances
 * come only from getInstance because the constructor is private, and close does nothing.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.BitSwitch;

import java.io.Closeable;
import java.io.IOException;

public final class TrafficMask implements Closeable {

    public static final TrafficMask getInstance() {
	return new TrafficMask();
    }

    final BitSwitch bitSwitch = BitSwitch.getInstance(2);

    private static final byte READ_OFFSET = 0;
    private static final byte WRITE_OFFSET = 1;

    private TrafficMask() {
	initialize();
    }

    /**
     * Run by the constructor, and callable again later to re-run the switch's init.
     */
    public final void initialize() {
	bitSwitch.init();
    }

    public final boolean isInTransaction() {
	return bitSwitch.isSwitchOn();
    }

    /**
     * Starting a read twice is reported through ExceptionGW, and the flag is left as it is.
     */
    public void startRead() {
	if (isInRead()) {
	    ExceptionGW.filterMessage("already.in.reading.mode:" + toString());
	    return;
	}

	bitSwitch.setFlag(READ_OFFSET);
    }

    public void endRead() {
	bitSwitch.unsetFlag(READ_OFFSET);
    }

    public boolean isInRead() {
	return bitSwitch.isSetFlag(READ_OFFSET);
    }

    public void startWrite() {
	if (isInWrite()) {
	    ExceptionGW.filterMessage("already.in.writing.mode:" + toString());
	}

	bitSwitch.setFlag(WRITE_OFFSET);
    }

    public void endWrite() {
	bitSwitch.unsetFlag(WRITE_OFFSET);
    }

    public boolean isInWrite() {
	return bitSwitch.isSetFlag(WRITE_OFFSET);
    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Renders the flags with the read state first, for example [reading:idle] or [idle:writing].
     */
    @Override
    public String toString() {
	StringBuffer buf = null;

	try {
	    buf = new StringBuffer();

	    buf.append('[');
	    buf.append(isInRead() ? "reading" : "idle");
	    buf.append(':');
	    buf.append(isInWrite() ? "writing" : "idle");
	    buf.append(']');

	    return buf.toString();
	}
	finally {
	    buf = null;
	}
    }
}
