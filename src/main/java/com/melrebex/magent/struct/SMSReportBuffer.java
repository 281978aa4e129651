/*
 * Turns delivery reports and status-log entries into new SMSReportStruct events, then either
 * queues them in this reusable buffer or hands them straight to the broadcast broker, as each
 * caller chooses.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.util.ReuseArrayBuffer;

import org.apache.log4j.Logger;

public class SMSReportBuffer extends ReuseArrayBuffer<SMSReportStruct> {

    private static final MessageResource resource = MessageResource.getResource(SMSReportBuffer.class);

    private static final Logger logger = Logger.getLogger("sms_report");

    /**
     * Logs the pending element and returns a fixed 10000 as the wait value for the base buffer;
     * SMSSendBuffer returns the same value.
     */
    @Override
    protected long getFullWaitTime(SMSReportStruct elm) {
        logger.info(resource.getBundle("sms.report.buffer.full.wait", elm.toString()));
        return 10000L;
    }

    /**
     * A new struct is built on each call, so pushes never share state. With useBuffer false the
     * queue is skipped and the event is broadcast at once through the singleton broker.
     */
    public void pushReport(String serial, String telInfo, String rptDate, String result, boolean useBuffer) {
        SMSReportStruct struct = new SMSReportStruct();
        struct.setReport(serial, telInfo, rptDate, result);
        if(useBuffer) {
            this.push(struct);
        } else {
            BroadcastEventBroker.getInstance().broadcast(struct);
        }
    }

    /**
     * Same routing as pushReport, but the status is supplied by the caller instead of fixed by
     * setReport.
     */
    public void pushLog(String serial, String status, String result, boolean useBuffer) {
        SMSReportStruct struct = new SMSReportStruct();
        struct.setLog(serial, status, result);
        if(useBuffer) {
            this.push(struct);
        } else {
            BroadcastEventBroker.getInstance().broadcast(struct);
        }
    }
}
