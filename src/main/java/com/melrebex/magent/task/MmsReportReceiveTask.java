/*
 * Receives MMS delivery reports from the gateway adapter without end, filling the shared report
 * buffer. It commits the task timer each time receiveReport returns true. Each kind of failure
 * releases the connection, may wait for an interval set for that failure type, and then the loop
 * tries again. The validation method starts the adapter's monitor thread only when the task is
 * valid.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.adapter.MMSAdapter;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;

import java.io.EOFException;

import org.apache.log4j.Logger;

/**
 * MMS Report Receiving을 담당하는 클래스
 */
public class MmsReportReceiveTask extends AbstractGateWayTask {

    private static final MessageResource resource = MessageResource.getResource(MmsReportReceiveTask.class);

    private static final Logger logger = Logger.getLogger("mms_report");

    @Override
    public void processMain() throws Throwable {
        MMSReportBuffer result =
        	BufferManager.getInstance().getMmsReportBuffer();

        boolean serverError = false;

        // The loop has no exit. Each catch branch releases the connection, and the next iteration
        // calls receiveReport again with the same buffer.
        while(true) {
            try {
                if ( adapter.receiveReport(
                        result, eofWaitCount, eofWaitInterval))
                    getTimer().commit(System.currentTimeMillis());
            } catch (EOFException EOF) {
            	logger.error(resource.getBundle("report.listen.error"), EOF);
            	adapter.releaseConnection();
            	// After an EOF the task sleeps eofDelayTime. If the sleep is interrupted, that is
            	// logged only in debug mode, and the loop continues.
            	try{Thread.sleep(eofDelayTime);}
            	catch(Throwable thw) {
            		if (DebugEchoEvent.isEnable())
            			logger.error("thread sleep error", thw);
            	}
            } catch (AuthFailException afe) {
                adapter.releaseConnection();
            	try{Thread.sleep(authErrorWaitInterval);}
            	catch(Throwable thw) {
                    logger.error(resource.getBundle("report.eof.wait.error"), thw);
            	}
            } catch (ServerCommunicationException sce) {
                // EOF 처리와 동일한 문맥을 사용한다.
                if (DebugEchoEvent.isEnable())
                    CommonLogGW.debug(
                        ">>> DEBUG MmsReportReceiveTask.processMain>>>",
                		new Throwable("releaseConnection call"));
                adapter.releaseConnection();
                // The first server error goes straight back to receiving. serverError is never
                // cleared in this method, so every later server error sleeps
                // serverErrorWaitInterval first.
                if (serverError) {
    				try{Thread.sleep(serverErrorWaitInterval);}
                	catch(Throwable thw) {
                        logger.error(resource.getBundle("report.eof.wait.error"), thw);
                	}
                }
                serverError = true;
            } catch (Throwable thw) {
                // Exception이 발생할 경우 무조건 커넥션을 해제하고
                // 다시 커넥션을 맺는다.
                logger.error(resource.getBundle("report.receive.error"), thw);
                if (DebugEchoEvent.isEnable()) {
                    CommonLogGW.debug(
                        ">>> DEBUG MmsReportReceiveTask.processMain>>>",
                		new Throwable("releaseConnection call"));
                }
                // Unlike the branches above, this one retries at once with no wait.
                adapter.releaseConnection();
            }
        }
    }

    @ValidationMethod
    public final void validate_MmsReportReceiveTask() {
        if (isValidTask())
            adapter.startMonitorThread();
    }

    /**
     * Gateway adapter, set from the "mms-gate" element. It both receives the reports and has its
     * monitor thread started in validation.
     */
    @MemberField(nullable = false, elementName = "mms-gate")
    MMSAdapter adapter = null;
}
