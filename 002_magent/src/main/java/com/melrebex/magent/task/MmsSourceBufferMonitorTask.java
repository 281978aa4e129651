/*
 * Drains queued MMS send requests from the shared send buffer, passes each one to the configured
 * MMS adapter, and records the result in the shared report buffer. processMain runs forever. While
 * the task timer reports a suspended period it idles; otherwise it runs a drain pass and, once the
 * buffer is empty, blocks until something is pushed. During a pass, connection, authentication and
 * server errors make it retry the same request. Any other failure drops the request and records it
 * with status "5".
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.magent.AuthEvent;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.adapter.MMSAdapter;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSSendBuffer;
import com.melrebex.magent.struct.MMSSendStruct;

import java.io.EOFException;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsSourceBufferMonitorTask extends AbstractGateWayTask {
	
	private static final MessageResource resource = MessageResource.getResource(MmsSourceBufferMonitorTask.class);

	private static final Logger logger = Logger.getLogger("mms_send");
	private static final Logger tran = Logger.getLogger("mms_tran");

	@Override
	public void processMain() throws Throwable {
		MMSSendBuffer buffer = BufferManager.getInstance().getMmsSendBuffer();
		MMSReportBuffer result = BufferManager.getInstance().getMmsReportBuffer();
		ITimer localTimer = getTimer();
		while (true) {
			// Reset on each outer pass, so the suspension warning is logged once per suspended
			// stretch rather than once a minute.
			boolean loggingSuspend = true;
			while (localTimer.isSuspend()) { // 휴지시간이면
				if (loggingSuspend) {
					logger.warn(resource.getBundle("task.suspended", getDesc()));
					loggingSuspend = false;
				}
				try {
					synchronized (localTimer) {
						// Waits at most 60 s, or less if the timer is notified, and then the loop
						// re-checks the suspension state.
						localTimer.wait(60000);
					}
				} catch (Throwable thw) {
					if (DebugEchoEvent.isEnable())
						logger.error(resource.getBundle("timer.wait.error"),
								thw);
				}
				continue;
			}
			try {
				processBuffer(buffer, result);
			} catch (Throwable thw) {
				// Errors from a drain pass are only logged, so the worker loop keeps running.
				logger.error(resource.getBundle("mms.process.buffer.error"), thw);
			}
			// Sleeps only when fully drained; if items remain, a new pass starts at once.
			if (buffer.size() == 0) { // 버퍼가 비었으면
				buffer.waitOnPush(emptyBufferWait);
			}
		}
	}

	private final void processBuffer(MMSSendBuffer buffer,
			MMSReportBuffer result) throws Exception {
		MMSSendStruct struct = null;
		// Read once per pass. Any value other than "true" (ignoring case) counts as false.
		boolean useBuffer = MagentConfig.getProperty("mms.send.use.buffer",
		"true").equalsIgnoreCase("true");
		// pop waits up to 10 s for an item, and a null result ends the pass.
		while ((struct = buffer.pop(10000L)) != null) {
			if (DebugEchoEvent.isEnable())
				tran.debug(resource.getBundle("popup.from.buffer",
						struct.getTranPr()));
			// Marks whether an earlier attempt for this same request already hit a server
			// communication error.
			boolean serverError = false;
			while (true) {
				Map<String, String> map = null;
				try {
					// 전송시작
					long startTime = System.currentTimeMillis();
					if(DebugEchoEvent.isEnable())
						tran.debug(resource.getBundle("try.send.start", struct
								.getTranPr()));
					map = adapter.send(struct);			
					getTimer().commit(System.currentTimeMillis());
					if(DebugEchoEvent.isEnable())
						tran.debug(resource.getBundle("send.complete", struct
								.getTranPr(), String.valueOf(System
								.currentTimeMillis()
								- startTime)));
					if (DebugEchoEvent.isEnable())
						logger.debug(resource.getBundle("send.complete", struct
								.getTranPr(), String.valueOf(System
								.currentTimeMillis()
								- startTime)));
					// Success is recorded with status "2" and the adapter's CODE value; break
					// moves on to the next request.
					result.setMsgLog(struct, "2", map.get("CODE"), useBuffer);
					break;
				} catch (EOFException EOF) {
					logger.error(resource.getBundle("ack.listen.error"), EOF);					
					// Drops the connection and retries the same request after eofDelayTime, with
					// no retry limit.
					adapter.releaseConnection();
					try {
						Thread.sleep(eofDelayTime);
					} catch (Throwable thw) {
						if (DebugEchoEvent.isEnable())
							logger.error("thread sleep error", thw);
					}					
				} catch (AuthFailException afe) {
					adapter.releaseConnection();
					try {
						Thread.sleep(authErrorWaitInterval);
					} catch (Throwable thw) {
						if (DebugEchoEvent.isEnable())
							logger.debug(resource
									.getBundle("adapter.monitor.wait.fail"),
									thw);
					}
				} catch (ServerCommunicationException sce) {
					logger.error(resource
							.getBundle("message.send.catch.server.error"), sce);

					if (DebugEchoEvent.isEnable())
						CommonLogGW.debug(">>> DEBUG  MmsSourceBufferMonitorTask.processMain>>>", new Throwable("releaseConnection call"));
					adapter.releaseConnection();
					// The first server error retries at once on a fresh connection. From the
					// second one for the same request on, it first calls waitForConnection with
					// serverErrorWaitInterval.
					if (serverError)
						adapter.waitForConnection(serverErrorWaitInterval);
					serverError = true;
				} catch (Throwable kse) {					
					logger.error(resource.getBundle(
							"message.send.catch.server.error",
							struct.getTranPr()), kse);					
					adapter.releaseConnection();
					// The request is recorded with status "5" and code "01" and is not retried.
					result.setMsgLog(struct, "5", "01", useBuffer);
					break;
				}
			}
		}
	}

	final AuthEvent.Listener listener = new AuthEvent.Listener(this) {
		protected boolean isTarget(int actorType) {
			// Only actor type 2 is handled by this task.
			if (actorType == 2)
				return true;
			else
				return false;
		}
	};

	@ValidationMethod
	private final void validate_SmsSourceBufferMonitorTask() {
		if (isValidTask()) {
			adapter.startMonitorThread();
		}
	}
	
	/**
	 * Required, and bound from the "mms-gate" element.
	 */
	@MemberField(nullable = false, elementName = "mms-gate")
	MMSAdapter adapter = null;
}
