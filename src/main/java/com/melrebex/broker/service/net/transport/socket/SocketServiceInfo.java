/*
 * Holds the configured host and port of a socket service and turns them into a bind address. It
 * also keeps the acceptor and server socket that its users set; stopSocketService closes that
 * socket and clears the field.
 */
package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.IoAcceptor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * address of a socket service (bound by an acceptor, connected by a connector) and its bound server socket
 */
public final class SocketServiceInfo {

	final String serviceAddress;
	final int servicePort;
	IoAcceptor service = null;
	ServerSocket serverSocket = null;

	SocketServiceInfo(String serviceAddress, int servicePort) {
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
	}

	public IoAcceptor getService() {
		return service;
	}

	public void setService(IoAcceptor service) {
		this.service = service;
	}

	public int getServicePort() {
		return servicePort;
	}

	/**
	 * @return null without an address: every local address
	 */
	public InetAddress getServiceAddress() throws UnknownHostException {
		// The name is resolved again on every call, so a host name may resolve to a different
		// address each time.
		return serviceAddress == null ? null : InetAddress.getByName(serviceAddress);
	}

	public SocketAddress getBindAddress() throws UnknownHostException {
		// A null host makes InetSocketAddress use the wildcard address. A port outside 0-65535,
		// such as the config default -1, makes the constructor throw IllegalArgumentException.
		return new InetSocketAddress(getServiceAddress(), servicePort);
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public void stopSocketService() {
		ObjectFinalizer.close(serverSocket);
		// After the field is cleared, getServerSocket returns null until a new socket is set.
		serverSocket = null;
	}

	@Override
	public String toString() {
		// For example, a null address with port 8080 gives *:8080.
		return new StringBuilder(serviceAddress == null ? "*" : serviceAddress).append(':').append(servicePort).toString();
	}
}
