/*
 * Holds the error text a response brought back, rebuilt as a Throwable on the receiving side.
 */
package com.melrebex.broker.middleware.connector;

/**
 * 服务端返回的错误
 */
public class ServerResponseError extends Throwable {

	private static final long serialVersionUID = 3199133021219632297L;

	public ServerResponseError(String msg){
		super(msg);
	}

}
