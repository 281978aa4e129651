/*
 * Drains the shared SMS send buffer and hands each queued message to the SMS adapter. processMain
 * loops forever and runs a processBuffer pass whenever the task's timer is not suspended.
 * processBuffer pops messages one at a time and reports those that fail the TTL check as "OT"
 * without sending them. It sends the rest with retries that depend on the exception type. A
 * successful send logs status "2" with the adapter's result and commits the timer with the current
 * time.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.magent.AuthEvent;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.adapter.SMSAdapter;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.SMSReportBuffer;
import com.melrebex.magent.struct.SMSSendBuffer;
import com.melrebex.magent.struct.SMSSendStruct;
import com.melrebex.magent.util.TTLChecker;

import java.io.EOFException;

import org.apache.log4j.Logger;

public class SmsSourceBufferMonitorTask extends AbstractGateWayTask{

	private final static MessageResource resource = MessageResource.getResource(SmsSourceTableScanTask.class);

	private final static Logger logger = Logger.getLogger("sms_send"); //$NON-NLS-1$
	
	public void processMain() throws Throwable{
		SMSSendBuffer buffer = BufferManager.getInstance().getSmsSendBuffer();
		// Makes sure the suspension warning is logged once per suspended stretch; it is set back
		// to true after each processing pass.
		boolean loggingSuspend = true;
		ITimer localTimer = getTimer();
		for (;;) {
			if (localTimer.isSuspend()) {
				if(loggingSuspend){
					logger.warn(resource.getBundle("task.suspended", getDesc())); //$NON-NLS-1$
					loggingSuspend = false;
				}
				try {
					synchronized (localTimer) {
						localTimer.wait(60000);
					}
				}catch(Throwable thw){
					if(DebugEchoEvent.isEnable()){
						logger.error(resource.getBundle("timer.wait.error"), thw); //$NON-NLS-1$
					}
				}
				continue;
			}
			try {
				this.processBuffer(buffer);
			} catch(Throwable thw){
				logger.error(resource.getBundle("sms.process.buffer.error"), thw);
			}
			// Waits only when a pass left the buffer empty, so the loop does not spin; a push
			// wakes it early, otherwise the inherited emptyBufferWait bounds the wait.
			if (buffer.size() == 0) {
				buffer.waitOnPush(this.emptyBufferWait);
			}
			loggingSuspend = true;
		}
	}
	
	private final void processBuffer(SMSSendBuffer buffer) throws Exception {
		boolean serverError = false;
		
		SMSReportBuffer result = BufferManager.getInstance().getSmsReportBuffer();
		TTLChecker ttlChecker = TTLChecker.getInstance();
		String _serial = null;
		String _result = null;
		// Read once per pass, so a changed setting applies from the next pass on.
		boolean useBuffer = MagentConfig.getProperty("sms.send.use.buffer", "true").equalsIgnoreCase("true");
		
		SMSSendStruct struct = null;
		// Each pop waits up to 10000 ms, and the pass ends when pop returns null.
		while ((struct = buffer.pop(10000)) != null) {
			_serial = struct.getValue(1);
			if (!ttlChecker.isValidate(struct)) {
				result.pushReport(_serial, " ", DateUtil.getFormatDate(DateUtil.serial_time), "OT", useBuffer);
				continue;
			}
			
			// Reset for each message, so a message's first server error is retried at once.
			serverError = false;
			
			do {
				try {
					adapter.send(struct);
					_result = struct.getValue(0);
					
					result.pushLog(_serial, "2", _result, useBuffer);
					this.getTimer().commit(System.currentTimeMillis());
					serverError = false;
					break;
					
				} catch(Throwable kse){
					// The connection is released before every retry or give-up, so the next send
					// starts on a fresh connection.
					adapter.releaseConnection();
					
					if(kse instanceof EOFException){
						logger.error(resource.getBundle("ack.listen.error"), kse); //$NON-NLS-1$
						try {
							Thread.sleep(this.eofDelayTime);
						} catch(Throwable thw){
							if(DebugEchoEvent.isEnable()){
								logger.error("thread sleep error", thw); //$NON-NLS-1$
							}
						}
						continue;
					} else if(kse instanceof AuthFailException){
						logger.error(resource.getBundle("auth.fail"), kse); //$NON-NLS-1$
						try {
							Thread.sleep(this.authErrorWaitInterval);
						}catch(Throwable thw){
							logger.debug(resource.getBundle("adapter.monitor.wait.fail"), thw);
						}
						continue;
					} else if(kse instanceof MelrebexException){
						logger.error(resource.getBundle("message.send.catch.server.error"), kse);
						// Example: the first server error only sets the flag and retries
						// immediately; the second and later ones wait up to
						// serverErrorWaitInterval for a connection before retrying.
						if (serverError) {
							this.adapter.waitForConnection(this.serverErrorWaitInterval);
						} else {
							serverError = true;
						}
						continue;
					} else {
						// Any other throwable ends this message: it is logged with status "5" and
						// code "01", and the loop moves to the next message.
						logger.error(resource.getBundle("message.send.catch.unrecoverable.error"), kse);
						result.pushLog(_serial, "5", "01", useBuffer);
						break;
					}
				}
			} while(true);
		} // end while
	}
	
	final AuthEvent.Listener listener = new AuthEvent.Listener(this) {
		// Only auth events of type 1 are taken as targets for this task.
		protected boolean isTarget(int type) {
			if(type == 1){
				return true;
			}
			return false;
		}
	};
	
	@ValidationMethod
	private final void validate_SmsSourceBufferMonitorTask() {
		// The adapter's monitor thread is started only when the task passes isValidTask.
		if(isValidTask()){
			this.adapter.startMonitorThread();
		}
	}

	/**
	 * Required; bound from the "sms-gate" element.
	 */
	@MemberField(nullable=false, elementName="sms-gate")
	SMSAdapter adapter = null;
}
