/*
 * Integer codes for the socket operations, each kept as a primitive and boxed pair: accept is 1,
 * read is 2, write works out to 3 and connect is 4.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

public final class NonBlockedSocketConstant {
		public static final int ACCEPT_VALUE = 1;
		public static final Integer ACCEPT = new Integer(1);
		public static final int READ_VALUE = 1 << 1;
		public static final Integer READ = new Integer(ACCEPT_VALUE << 1);
		public static final int WRITE_VALUE = (READ_VALUE << 1) - 1;
		public static final Integer WRITE = new Integer(READ_VALUE + 1);
		public static final int CONNECT_VALUE = 1 << 2;
		public static final Integer CONNECT = new Integer(CONNECT_VALUE);
}
