/*
 * Receives SMS delivery reports through the configured SMSAdapter by passing it the shared report
 * buffer that SmsLogBufferMonitorTask drains. processMain loops forever, calling receiveReport and
 * committing the task timer each time it returns true. Each kind of failure releases the adapter
 * connection and, depending on the exception type, may wait before the outer loop retries.
 * Validation starts the adapter's monitor thread only for a valid task.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.adapter.SMSAdapter;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.SMSReportBuffer;

import java.io.EOFException;

import org.apache.log4j.Logger;

public class SmsReportReceiveTask extends AbstractGateWayTask {
	private static final MessageResource resource = MessageResource.getResource(SmsReportReceiveTask.class);
	private static final Logger logger = Logger.getLogger("sms_report");

	@MemberField(nullable=false,elementName="sms-gate")
	SMSAdapter adapter = null;

	@Override
	public void processMain() throws Throwable {
		SMSReportBuffer result = BufferManager.getInstance().getSmsReportBuffer();
		// Set after the first communication failure and never reset here. The first such failure
		// retries at once, and every later one sleeps first, even if reports were received in
		// between.
		boolean serverError = false;
		while (true) {
			try {
				while (true) {
					// The inner loop is left only when an exception is thrown, which hands control
					// to the handlers below.
					if (adapter.receiveReport(result)) {
						getTimer().commit(System.currentTimeMillis());
					}
				}
			} catch (EOFException EOF) {
				logger.error(resource.getBundle("report.listen.error"),EOF);

				//재시도 타임을 부여한다.
				adapter.releaseConnection();
				// Waits eofDelayTime before reconnecting. A failed sleep is logged only when debug
				// echo is enabled.
				try{Thread.sleep(eofDelayTime);
				}catch(Throwable thw){
					if (DebugEchoEvent.isEnable()) {
						logger.error("thread sleep error",thw);
					}
				}
			} catch (AuthFailException afe) {
				//이경우 일정시간 간격을 두고 인증은 진행되어야 한다.
				adapter.releaseConnection();
				// Waits authErrorWaitInterval, so authentication is not retried in a tight loop.
				try{Thread.sleep(authErrorWaitInterval);}catch(Throwable thw){
					logger.error(resource.getBundle("report.eof.wait.error"), thw);
				}
			} catch (ServerCommunicationException sce) {
				if (DebugEchoEvent.isEnable())
					CommonLogGW.debug(">>> DEBUG SmsReportReceiveTask.processMain>>>", new Throwable("releaseConnection call"));
				adapter.releaseConnection();
				//통신 장애가 이어지면 잠시 쉬어준다.
				//========================
				if (serverError) {
					try{Thread.sleep(serverErrorWaitInterval);}catch(Throwable thw){
						logger.error(resource.getBundle("report.eof.wait.error"), thw);
					}
				}

				serverError = true;
			} catch (Throwable thw) {
				// Any other failure releases the connection and retries immediately, without
				// waiting.
				logger.error(resource.getBundle("report.receive.error"),thw);
				if (DebugEchoEvent.isEnable())
					CommonLogGW.debug(">>> DEBUG SmsReportReceiveTask.processMain>>>", new Throwable("releaseConnection call"));
				adapter.releaseConnection();
			}

		}
	}

	/**
	 * Starts the adapter's monitor thread only when isValidTask reports the task as valid.
	 */
	@ValidationMethod
	public final void validate_SmsReportReceiveTask() {
		//아답터가 유효할때만 모니터링 되도록
		//=====================================
		if(isValidTask()) adapter.startMonitorThread();
	}
}
