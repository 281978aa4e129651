/*
 * Read-only view of an address as an int, a host name, an InetAddress and a socket address.
 */
package com.melrebex.broker.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IInetInfo {
	int getIp();
	String getHost();
	InetAddress getAddress();
	InetSocketAddress getSocketAddress(int _port);
}
