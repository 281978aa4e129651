/*
 * Hook that AbstractSerialIoFilter calls with the buffered stream before each incoming frame
 * (input) and before each flush (output).
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.io.BufferedRandomAccessStream;

public interface PacketDumpInf {

	void input(BufferedRandomAccessStream packet);

	void output(BufferedRandomAccessStream packet);
}
