/*
 * Keeps one gateway socket connection alive from a daemon monitor thread that either sends or
 * receives, depending on the send field. In send mode each pass connects if needed and pings once
 * pingInterval has passed since current; in receive mode a pass only drops a connection idle past
 * pingInterval. Subclasses supply the handshake, authentication, ping and logger, while connection
 * setup and teardown are synchronized on the instance. The lock object times the waits between
 * passes and is notified to cut them short, and connectionAlarm wakes threads waiting for a
 * successful login.
 */
package com.melrebex.magent.adapter;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.Descripter;
import com.melrebex.magent.AuthEvent;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.IAuthActor;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.struct.AuthStruct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class AbstractSendAdapter implements Runnable, IAuthActor {
	
	
	
	private static final MessageResource	resource		= MessageResource.getResource(AbstractSendAdapter.class);

	private static final Logger				logger_send		= Logger.getLogger("mms_send");
	private static final Logger				logger_report	= Logger.getLogger("mms_report");
	private static final Logger				logger_common	= Logger.getLogger("common");
	
	
	protected final Object					lock				= new Object();
	protected final Object					connectionAlarm		= new Object();
	
	
	
	protected boolean						alive				= false;
	protected boolean						connect				= false;
	
	
	@MemberField(elementName = "auth", nullable = false)
	AuthStruct								auth				= null;
	@MemberField(nullable = false)
	String									name				= null;
	@MemberField(elementName = "check-interval", nullable = false)
	long									checkInterval		= 0;
	@MemberField(elementName = "ping-interval", nullable = false)
	long									pingInterval		= 0;
	@MemberField(elementName = "auth-error-interval", nullable = false)
	long									authErrorInterval	= 0;
	
	@MemberField(nullable = false)
	boolean									send				= true;
	
	@MemberField(elementName = "eof-wait-interval")
	long									eofWaitInterval		= 1000;
	@MemberField(elementName = "eof-wait-count")
	int										eofWaitCount		= 3;
	@MemberField(elementName = "socket-connect-timeout")
	int										connectTimeout		= 1000;
	@MemberField(elementName = "socket-communicate-timeout")
	int										socketTimeout		= 1000 * 60 * 5;
	@MemberField(elementName = "server-error-wait")
	int										serverErrorWaitInterval	= 30000;
	protected Thread						monitor				= null;
	
	protected Socket						soc					= null;
	protected BufferedInputStream			in					= null;
	protected BufferedOutputStream			out					= null;
	/**
	 * Timestamp in milliseconds compared against pingInterval; this class only reads it, and at 0
	 * a send pass pings at once while a receive pass skips the idle check.
	 */
	protected long							current				= 0;
	private boolean							loginFlag			= false;
	
	
	
	
	public boolean isLogin() {
		return loginFlag;
	}
	
	
	private final void setLoginFlag(boolean login) {
		
		// Each call fires an AuthEvent, OK or ERR, even when the flag value does not change.
		loginFlag = login;
		
		if (login == true) {
			AuthEvent.fireOK(this);
		} else {
			AuthEvent.fireERR(this);
		}
		
	}
	
	
	
	/**
	 * Closes in, out and the socket, logging each close error and continuing; connect becomes
	 * false, but loginFlag is left as it is.
	 */
	public synchronized void releaseConnection() {
		
		Logger				localLogger	= getLogger();
		
		if (in != null) {
			try { in.close(); } catch (IOException e) { 
				localLogger.error(resource.getBundle("in.stream.close.error"), e); 
			}
			in = null;
		}
		
		if (out != null) {
			try { out.close(); } catch (IOException e) { 
				localLogger.error(resource.getBundle("out.stream.close.error"), e); 
			}
			out = null;
		}

		if (soc != null) {
			try { soc.close(); } catch (IOException e) { 
				localLogger.error(resource.getBundle("socket.close.error"), e);
			}
		}
		
		connect = false;
		
	}

	

	
	protected synchronized void initializeConnection() {
		
		// Both flags must hold to skip: after an auth failure connect is still true but login is
		// false, so the next call reconnects from scratch.
		if (connect == true && isLogin() == true)
			return;
		
		releaseConnection();
		Logger				localLogger			= getLogger();
		
		
		try {
			
			if (localLogger.isInfoEnabled()) localLogger.info(resource.getBundle("socket.connect.try", auth.toString()));
			soc = new Socket();
			soc.connect(auth.getAddress(), connectTimeout);
			soc.setSoTimeout(socketTimeout);
			in = new BufferedInputStream(soc.getInputStream());
			out = new BufferedOutputStream(soc.getOutputStream());
			
			if (localLogger.isInfoEnabled()) localLogger.info(resource.getBundle("socket.connect.success", auth.toString()));
			// initConnection runs the subclass handshake on the fresh streams; any failure up to
			// here releases the socket and is rethrown as ServerCommunicationException.
			initConnection();
			if (localLogger.isInfoEnabled()) localLogger.info(resource.getBundle("socket.initialize.success", auth.toString()));
		} catch (Throwable thw) {
			if (localLogger.isInfoEnabled()) {
				localLogger.info(resource.getBundle("socket.connect.error", auth.toString()), thw);
			}
			
			if (DebugEchoEvent.isEnable()) {
				DebugEchoEvent.fire(resource.getBundle("socket.connect.error", auth.toString(), Descripter.makeDescription(thw)));
			}
			
			releaseConnection();
			throw new ServerCommunicationException(resource.getBundle("gateway.connect.error", auth.toString()), thw);
		}
		
		connect = true;
		
		// connect is set before auth, so an AuthFailException leaves connect true with loginFlag
		// false; it is rethrown so that run applies authErrorInterval.
		try {
			auth();
			setLoginFlag(true);
		} catch (AuthFailException afe) {
			setLoginFlag(false);
			
			throw afe;
		}
		
		synchronized (connectionAlarm) {
			connectionAlarm.notifyAll();
		}
		
	}
	
	
	public final synchronized void pingConnection() throws Exception {
		
		// Receive adapters cannot ping; both calls below hold this instance's monitor, which
		// initializeConnection re-enters.
		if (send == false) {
			throw new RuntimeException(resource.getBundle("only.send.connection.can.ping.request"));
		}

		initializeConnection();
		ping();
		
	}
	
	
	
	protected abstract void initConnection() throws MelrebexException;
	protected abstract void auth() throws MelrebexException;
	protected abstract void ping() throws Exception;
	
	
	
	
	
	protected abstract Logger getLogger();
	
	
	
	
	public String _refKey() {
		return name;
	}
	
	
	public void _shutdown() {
		stopMonitorThread();
	}
	
	
	
	
	
	public final void startMonitorThread() {
		
		if (monitor != null) {
			throw new RuntimeException(resource.getBundle("monitor.already.running"));
		}
		
		// The thread is named from name plus mode, e.g. "gw1-send-MONITOR" or
		// "gw1-receive-MONITOR", and it is a daemon so it does not keep the JVM alive.
		monitor = new Thread(this, new StringBuilder(String.valueOf(name)).append( send == true ? "-send" : "-receive").append("-MONITOR").toString());
		monitor.setDaemon(true);
		monitor.start();
	
	}
	
	
	public final void stopMonitorThread() {

		// Only send adapters stop here; for a receive adapter this call does nothing and its
		// thread keeps running.
		if (send == true) {
			
			if (monitor == null) {
				throw new RuntimeException(resource.getBundle("monitor.not.running"));
			}
			
			// Clearing alive and then notifying lock wakes the loop from its wait, so it sees
			// alive false and exits after the current pass.
			alive = false;
			interruptAdapter();
			
			monitor = null;
			releaseConnection();
			
		}
	}

	
	public final void interruptAdapter() {
		
		synchronized (lock) {
			lock.notifyAll();
		}
	
	}
	
	
	
	public final void waitForConnection(long time) {
		
		synchronized (connectionAlarm) {
			
			try {
				// A time of 0 waits with no limit; an interruption is logged and the method
				// returns normally.
				connectionAlarm.wait(time);
			} catch (Throwable e) {
				logger_common.error(resource.getBundle("wait.for.connection.error"), e);
			}
			
		}
        
	}
	
	

	
	
	@Override
	public void run() {

		alive = true;
		Logger					localLogger	= getLogger();
		
		// Each pass then waits on lock: authErrorInterval after an AuthFailException,
		// serverErrorWaitInterval after any other failure and checkInterval after success, all in
		// milliseconds. A wait of 0 has no timeout and lasts until lock is notified.
		while (alive) {
			
			try 
			{
				if (send == true) {
					monitorSend();
				} else {
					monitorReceive();
				}
			} 
			catch (AuthFailException afe) 
			{
				if (localLogger.isInfoEnabled()) {
					localLogger.info(resource.getBundle("adapter.monitor.execute.auth.fail"), afe);
				}
				
				synchronized (lock) {
					
					try {
						lock.wait(authErrorInterval);
					} catch (Throwable thw) {
						localLogger.debug(resource.getBundle("wait.error"), thw);
					}
					
				}
				
				continue;
			} 
			catch (Throwable thw) 
			{
				if (localLogger.isInfoEnabled()) {
					localLogger.info(resource.getBundle("adapter.monitor.execute.fail"), thw);	
				}
				
				synchronized (lock) {
					
					try {
						lock.wait(serverErrorWaitInterval);
					} catch (Throwable e) {
						localLogger.debug(resource.getBundle("wait.error"), e);
					}
					
				}
				
				continue;
				
			}
			
			
			synchronized (lock) {
				
				try {
					lock.wait(checkInterval);
				} catch (Throwable thw) {
					localLogger.debug(resource.getBundle("wait.error"), thw);
				}					
				
			}
			
		}
		
		alive = false;
	
	}
	
	
	
	private final void monitorReceive() {
		
		long				interval	= System.currentTimeMillis() - current;
		
		// Example: with pingInterval 60000 and current set 70000 ms ago, interval is 70000, so the
		// connection is released; with current 0 or no connection, nothing happens.
		if (connect == true && current > 0 && interval > pingInterval) {
		
			Logger				localLogger	= getLogger();
			
			if (localLogger.isDebugEnabled()) {
				localLogger.debug(resource.getBundle("report.wait.too.long", String.valueOf(interval)));
			}
			
			if (DebugEchoEvent.isEnable()) {
				CommonLogGW.debug(">>> DEBUG monitorReceive >>>", new Throwable("releaseConnection call"));
			}
			
			releaseConnection();
			
		}

	}
	
	private final void monitorSend() throws Throwable {
		
		if (connect == false) {
			initializeConnection();
		}
		
		
		if (connect == true) {
			
			if (System.currentTimeMillis() - current > pingInterval) {
				
				// A failed ping releases the connection before rethrowing, so the next pass
				// reconnects.
				try {
					pingConnection();
				} catch (Throwable e) {
					releaseConnection();
					throw e;
				}
				
			}
			
		}
		
	}
	
	
	
}
