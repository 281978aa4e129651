package com.melrebex.broker.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generator of keys that are unique within the process (and, by their time
 * part, across restarts).<br>
 * (Thread-Safe all API.)
 */
public final class UniqueKey {

	private static final UniqueKey instance = new UniqueKey();

	public static final UniqueKey getInstance() {
		return instance;
	}

	/**
	 * @return a new unique key string
	 */
	public static final String getUniqueKey() {
		return instance.generate();
	}

	private static long lastTime = 0L;

	/**
	 * Current time in milliseconds, but always later than the value the
	 * previous call returned (used for unique file names).
	 */
	public static final synchronized long getUniqueTime() {
		long now = System.currentTimeMillis();
		// When the clock has not advanced or has gone back, the last value plus one is returned,
		// so values strictly increase within the process. A burst of calls in one millisecond runs
		// ahead of the clock.
		lastTime = (now > lastTime) ? now : lastTime + 1;
		return lastTime;
	}

	private final AtomicLong sequence = new AtomicLong();

	private UniqueKey() {
	}

	/**
	 * @return a new unique key string for the current time
	 */
	public final String generate() {
		return generate(System.currentTimeMillis());
	}

	/**
	 * @param time
	 *            time part of the key
	 * @return a new unique key string: hex time - hex sequence
	 */
	public final String generate(long time) {
		// The sequence starts again at 1 in each process, so uniqueness across restarts rests on
		// the time part. generate(255) with the sequence at 9 gives "ff-a".
		return Long.toHexString(time).concat("-").concat(Long.toHexString(generateKey()));
	}

	/**
	 * @return a new unique long key (sequence)
	 */
	public final long generateKey() {
		return sequence.incrementAndGet();
	}
}
