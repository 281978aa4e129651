/*
 * Wraps an InetAddress and, at construction, stores the int read from its address bytes at offset
 * 0, so getIp returns a stored value. getHost asks the InetAddress for its host name on each call.
 */
package com.melrebex.broker.net;

import com.melrebex.broker.util.BitsUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ApiInetInfo implements IInetInfo {
	final InetAddress addr;
	final int ip;
	ApiInetInfo(InetAddress _addr) {
		addr = _addr;
		byte[] _bytes = _addr.getAddress();
		ip = BitsUtil.getInt(_bytes, 0);
	}
	public synchronized InetSocketAddress getSocketAddress(int _port) {
		return new InetSocketAddress(getAddress(), _port);
	}
	public InetAddress getAddress() {
		return addr;
	}
	public int getIp() {
		return ip;
	}
	public String getHost() {
		return addr.getHostName();
	}
}
