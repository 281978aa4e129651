package com.melrebex.broker.io;

import java.net.SocketAddress;

/**
 * socket connection 시도가 실패했을 때 사용되는 runtime exception입니다.
 */
public final class SocketEstablisheFailException extends RuntimeException
{

	private static final long serialVersionUID = 3596153245804263877L;

	final SocketAddress address;

	public SocketEstablisheFailException(SocketAddress address, Throwable cause)
	{

		// A null address throws NullPointerException here, because toString is called while the
		// message is built.
		super("connect for:" + address.toString(), cause);
		this.address = address;
	}

	/**
	 * @return the address
	 */
	public final SocketAddress getAddress()
	{

		return address;
	}
}
