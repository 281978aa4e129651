/*
 * Drains the shared MMS send buffer, sends each popped message through the gateway adapter, and
 * records the outcome in the report buffer. processMain loops forever: it waits while the timer is
 * suspended, runs processBuffer, and blocks for new pushes when the buffer is empty. On success,
 * processBuffer logs status "2" with the reply's CODE and commits the timer. Every failure branch
 * releases the connection, and some branches wait first. Each then writes a forced 9001 report, so
 * the message is not sent again here. listener accepts only actor type 2.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.broker.util.DateUtil;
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
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MMS Source Buffer를 Monitoring하여 Map의 Collection 객체를 MMS Gateway로
 * 전송하는 작업을 담당하는 클래스.
 * Message Send 작업을 Handling 한다.
 */
public class MmsSourceBufferMonitorTask extends AbstractGateWayTask {

    private static final MessageResource resource = MessageResource.getResource(MmsSourceBufferMonitorTask.class);

    private static final Logger logger = Logger.getLogger("mms_send");
    private static final Logger tran   = Logger.getLogger("mms_tran");
    
    @Override
    public void processMain() throws Throwable {
        MMSSendBuffer buffer =
        	BufferManager.getInstance().getMmsSendBuffer();

        MMSReportBuffer result =
            BufferManager.getInstance().getMmsReportBuffer();
        
        // suspend 해제시 코멘트를 보여주기 위함.
        boolean loggingSuspend = true;
        ITimer localTimer = getTimer();
        do { // 무한루프.
            // Suspend check
            loggingSuspend = true;
            // While suspended, the task wakes at least every 60 seconds to check again.
            // loggingSuspend is reset before this loop, so the warning appears once per
            // suspension, not once per wake-up.
            while (localTimer.isSuspend()) {
            	if (loggingSuspend) {
            		logger.warn(resource.getBundle(
                            "task.suspended", getDesc()));
            		loggingSuspend = false;
            	}
            	try {
                    synchronized (localTimer) {
                        localTimer.wait(60*1000);
                    }
            	} catch (Throwable thw) {
            		if (DebugEchoEvent.isEnable())
                    	logger.error(resource.getBundle(
                                "timer.wait.error"), thw);
            	}
            }
		
            try {
                // Any error from processBuffer is logged and swallowed, so the outer loop keeps
                // running.
                processBuffer(buffer, result);
            } catch (Throwable thw) {
                logger.error(resource.getBundle("mms.process.buffer.error"), thw);
            }
            
            // The task waits for a push only when the buffer is empty. If messages remain,
            // processBuffer runs again right away.
            if (buffer.size() == 0) {
                buffer.waitOnPush(emptyBufferWait);
            }
        } while(true);
    }

    /**
     * MMS 보고서 모드시 보고서가 반드시 돌아오지 않는 Gateway 들에 대한 대처로서
     * 발송요청후 발송불확실한 전문에 대해서 보고서를 강제로 설정하도록 한다.
     *
     * <br>여기서 사용하는 값은 아래와 같다.
     * <br>[Report 코드] 9001 발송불확실
     * <br>[Report 일자] 보고서 설정 시점의 시스템 시간
     * <br>[이동통신사] 정보 인식 못함 고정값
     *
     * @param result MMSReportBuffer 결과를 설정할 보고서 버퍼
     * @param struct MMSSendStruct 결과를 설정하기 위한 기반데이터를 담고있는 MMSSendStruct객체
     * @param useBuffer boolean 메시지 버퍼 사용 여부
     * @exception Exception 수행도중 예외가
     *               발생하였을 경우 본 예외를 발생한다.
     */
    private final void setForceReport(
        MMSReportBuffer result, MMSSendStruct struct, boolean useBuffer) throws Exception {
        // The forced report uses the message's TranPr as its key and the current time in
        // yyyyMMddHHmmss. The code and network values are fixed, and the fourth field is left
        // empty.
        String key = struct.getTranPr();
        String code = "9001";
        long now = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = DateUtil.getFormatDate(df, now);
        String net = "KKO";
        result.setReportLog(key, code, time, "", net, useBuffer);
    }
    
    private final void processBuffer(
        MMSSendBuffer buffer,
        MMSReportBuffer result) throws Exception {
        Map<String, String> map = null;
        MMSSendStruct struct = null;

        long startTime = 0L; // Start Time;

        // 메시지 버퍼로직의 2단계 관리 여부
        boolean useBuffer = MagentConfig.getProperty(
                "mms.send.use.buffer",
                "true").equalsIgnoreCase("true");

        MagentConfig.getLocalProperty(
            "mms_send_fail_retry", "true").equalsIgnoreCase("true");

        boolean serverError = false;
        // pop waits up to 10 seconds. A null result ends this call, and control returns to the
        // empty-buffer check in processMain.
        while((struct = buffer.pop(10*1000)) != null) {

            if (DebugEchoEvent.isEnable())
                tran.debug(resource.getBundle("popup.from.buffer", struct.getTranPr()));

            // Cleared on every pass so a failed send can never reuse the previous message's reply.
            map = null;

            try {
                startTime = System.currentTimeMillis();

                if (DebugEchoEvent.isEnable())
                    tran.debug(resource.getBundle("try.send.start", struct.getTranPr()));

                map = adapter.send(struct);

                // 서버로부터 ACK을 받았기때문에 Timer에 commit한다.
                getTimer().commit(System.currentTimeMillis());
                // Resetting here means only back-to-back server errors trigger the wait below.
                // Error then error waits on the second one, while error, success, error never
                // waits.
                serverError = false;

                if (DebugEchoEvent.isEnable())
                    tran.debug(resource.getBundle("send.complete", struct.getTranPr(), String.valueOf(System.currentTimeMillis() - startTime)));

                if (DebugEchoEvent.isEnable())
                	logger.debug(resource.getBundle(
                        "send.complete",
                        struct.getTranPr(),
                        String.valueOf(System.currentTimeMillis() - startTime)));

                // Status "2" is recorded with the CODE value from the adapter's reply map, and
                // useBuffer is passed through from the mms.send.use.buffer setting.
                result.setMsgLog(struct,
                                 "2", /* 전송완료 요청 현재 TABLE 변셩 */
                                 map.get("CODE"),
                                 useBuffer);         
                
            } catch (EOFException EOF) {
            	// The send got no acknowledgement. After eofDelayTime the message gets a forced
            	// report instead of being pushed back into the buffer.
            	logger.error(resource.getBundle("ack.listen.error"), EOF);

            	adapter.releaseConnection();

            	// acknowledge을 받지 못한 경우의 Exception.
            	// connect close에 의한 에러일 가능성이 존재한다.
            	try {Thread.sleep(eofDelayTime);}
            	catch(Throwable thw) {
            		if (DebugEchoEvent.isEnable())
            			logger.error("thread sleep error", thw);
            	}
                // aging시간을 Wait시키고, 보고서를 만들어준다.
            	setForceReport(result, struct, useBuffer);

            	logger.debug(resource.getBundle("set.report.after.send.fail", struct.getTranPr()));
            } catch (AuthFailException afe) {
            	adapter.releaseConnection();

            	try{Thread.sleep(authErrorWaitInterval);}
            	catch(Throwable thw) {
            		if (DebugEchoEvent.isEnable()) {
            		logger.debug(resource.getBundle("adapter.monitor.wait.fail"), thw);
            		}
            	}
            	setForceReport(result, struct, useBuffer);
                logger.debug(resource.getBundle("set.report.after.send.fail", struct.getTranPr()));
            } catch (ServerCommunicationException sce) {
            	logger.error(resource.getBundle("message.send.catch.server.error"), sce);

                if (DebugEchoEvent.isEnable())
                    CommonLogGW.debug(
                        ">>> DEBUG  MmsSourceBufferMonitorTask.processMain>>>",
                		new Throwable("releaseConnection call"));
            	adapter.releaseConnection();

            	// Only a second consecutive server error blocks in waitForConnection, for up to
            	// serverErrorWaitInterval.
            	if (serverError) {
            		adapter.waitForConnection(serverErrorWaitInterval);
            	}

            	// 처음 Exception 받으면 true
            	serverError = true;

            	setForceReport(result, struct, useBuffer);
                logger.debug(resource.getBundle("set.report.after.send.fail", struct.getTranPr()));
            } catch (Throwable kse) {
                    logger.error(resource
                                .getBundle(
                                    "message.send.catch.server.error",
                                    struct.getTranPr()), kse);
                    adapter.releaseConnection();
                    setForceReport(result, struct, useBuffer);
                    logger.debug(resource.getBundle("set.report.after.send.fail", struct.getTranPr()));
            }
        } // End of While
    }
    
    /**
     * isTarget returns true only for actor type 2. Every other type is reported as not a target.
     */
    final AuthEvent.Listener listener =
                        new AuthEvent.Listener(this) {
                
        @Override
        protected boolean isTarget(int actorType) {
            if (actorType == 2)
                return true;
            return false;
        }
    };    

    /**
     * Starts the adapter's monitor thread only when isValidTask reports the task as valid.
     */
    @ValidationMethod
    private final void validate_SmsSourceBufferMonitorTask() {
        if (isValidTask())
            adapter.startMonitorThread();
    }
    
    @MemberField(nullable = false, elementName = "mms-gate")
    MMSAdapter adapter = null;
}
