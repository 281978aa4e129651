/*
 * Carries one delivery report or one status-log entry as a broadcast event whose data are string
 * attributes under the KEY_ constants. setReport and setLog each stamp time from the current clock
 * and set the log flag so consumers can tell the two kinds apart. Both kinds report the same event
 * name.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.util.DateUtil;

import org.apache.log4j.Logger;

public class SMSReportStruct extends BroadcastEvent {

    public static final Logger critical = Logger.getLogger("log.critical");

    public static final String KEY_SERIAL = "TRAN_PR"; //message id (serial)

    public static final String KEY_TRAN_STATUS = "TRAN_STATUS"; //[1].전송완료, [2].에러, [3].리포트완료

    public static final String KEY_TRAN_RSLT = "TRAN_RSLT";

    public static final String KEY_TRAN_END_TELCO = "TRAN_END_TELCO";

    public static final String KEY_TRAN_RSLTDATE = "TRAN_RSLTDATE"; //telco format

    public static final String KEY_TRAN_REPORTDATE = "TRAN_REPORTDATE"; //my server format

    /**
     * Milliseconds since the epoch, taken when setReport or setLog ran; both date attributes are
     * formatted from it.
     */
    long time;

    /**
     * True for entries filled by setLog, false for delivery reports.
     */
    boolean log;

    public SMSReportStruct() {
        super(1);
    }

    @Override
    public String getEventName() {
        return "LOG";
    }

    @Override
    public String toString() {
        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer();
            buffer.append("SMSReport:");
            // Only the key, telco, status and result are shown; the date attributes are left out.
            buffer.append("key[").append(this.getStringAttribute(KEY_SERIAL)).append("]");

            buffer.append(" telco[").append(this.getStringAttribute(KEY_TRAN_END_TELCO));
            buffer.append("]status[").append(this.getStringAttribute(KEY_TRAN_STATUS));
            buffer.append("]rslt[").append(this.getStringAttribute(KEY_TRAN_RSLT)).append("] ");

            return buffer.toString();
        } finally {
            buffer.setLength(0);
        }
    }

    /**
     * rptDate must be non-null, since equals is called on it.
     */
    public final void setReport(String serial, String telInfo, String rptDate, String result) {
        this.log = false;
        this.time = System.currentTimeMillis();
        this.setAttribute(KEY_SERIAL, serial);
        this.setAttribute(KEY_TRAN_END_TELCO, telInfo);
        // With rptDate "" both TRAN_RSLTDATE and TRAN_REPORTDATE are formatted from the same time
        // value, so they come out equal.
        if (rptDate.equals("")) {
            this.setAttribute(KEY_TRAN_RSLTDATE, DateUtil.getFormatDate(DateUtil.serial_time, time));
        } else {
            this.setAttribute(KEY_TRAN_RSLTDATE, rptDate);
        }
        this.setAttribute(KEY_TRAN_RSLT, result);
        // Delivery reports always carry status "3", whatever the result code.
        this.setAttribute(KEY_TRAN_STATUS, "3");
        this.setAttribute(KEY_TRAN_REPORTDATE, DateUtil.getFormatDate(DateUtil.serial_time, time));
    }

    /**
     * Sets no telco or result-date attribute; only the serial, result, status and report date.
     */
    public final void setLog(String serial, String status, String result) {
        this.log = true;
        this.time = System.currentTimeMillis();
        this.setAttribute(KEY_SERIAL, serial);
        this.setAttribute(KEY_TRAN_RSLT, result); //error reason
        this.setAttribute(KEY_TRAN_STATUS, status); //error code
        this.setAttribute(KEY_TRAN_REPORTDATE, DateUtil.getFormatDate(DateUtil.serial_time, time));
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final boolean isLog() {
        return log;
    }

    /**
     * Only flips the flag and touches no attribute, unlike the three-argument overload.
     */
    public final void setLog(boolean log) {
        this.log = log;
    }
}
