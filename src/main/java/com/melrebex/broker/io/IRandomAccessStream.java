/*
 * A closeable random-access stream with two mode indexes: append 0, read 1.
 */
package com.melrebex.broker.io;

import java.io.Closeable;

public interface IRandomAccessStream extends Closeable {
	/**
	 * [書き込み用モード指定]
	 */
	int APPEND_MODE_INDEX = 0;
	/**
	 * [読み込み用モード指定]
	 */
	int READ_MODE_INDEX = 1;
}
