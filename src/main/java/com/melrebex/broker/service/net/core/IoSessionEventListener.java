package com.melrebex.broker.service.net.core;

// 이벤트의 종류:
//  1. message arrived
//  2. message sent
//  3. exception
//  4. close
//  5. create, dispose
//  6. idle
//
public interface IoSessionEventListener {

	/**
	 * Listener for the session events listed above, each called with the affected session.
	 */
	String getName();

	void sessionCreated(IoSession session);

	void dispose(IoSession session);

	void sessionClosed(IoSession session);

	void sessionIdle(IoSession session, IdleStatus status);

	// accepted exception
	//
	void exceptionCaught(IoSession session, Throwable cause);

	/**
	 * definition<br>
	 * true if you want to cancel the queue(pipe). Else return false
	 * 
	 * @param session
	 * @param message
	 * @return
	 */
	boolean messageArrived(IoSession session, Object message);

	void messageSent(IoSession session, Object message);

}
