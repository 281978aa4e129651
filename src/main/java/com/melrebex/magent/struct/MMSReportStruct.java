/*
 * Carries one MMS status record as named attributes on a broadcast event. Each constructor picks
 * an event type and sets the attributes that kind of record needs. Type 1 records a message status
 * with a send stamp, type 4 marks the start of a group with its date, and type 3 stores a carrier
 * result with a result stamp and a fixed status. The attribute-name constants are the keys that
 * readers of the event look up.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.magent.MessageResource;

import org.apache.log4j.Logger;

public final class MMSReportStruct extends BroadcastEvent
{
	
	private static final MessageResource resource = MessageResource.getResource(MMSReportStruct.class);
	
	private static final Logger logger_report = Logger.getLogger("mms_report");
	
	
	
	/**
	 * Attribute keys used by the constructors with setAttribute and by toString with
	 * getStringAttribute.
	 */
	public static final String TRAN_PR = "TRAN_PR";
	
	public static final String TRAN_STATUS = "TRAN_STATUS";
	
	public static final String TRAN_SENDDATE = "TRAN_SENDDATE";
	
	public static final String TRAN_DATE = "TRAN_DATE";
	
	public static final String TRAN_REPORTDATE = "TRAN_REPORTDATE";
	
	public static final String TRAN_RSLTDATE = "TRAN_RSLTDATE";
	
	public static final String TRAN_RSLT = "TRAN_RSLT";
	
	public static final String TRAN_END_TELCO = "TRAN_END_TELCO";
	
	public static final String LOG_MESSAGE = "LOG_MESSAGE";
	
	public static final String TRAN_REPLACE_TYPE = "TRAN_REPLACE_TYPE";
	
	
	/**
	 * Event type codes passed to the BroadcastEvent constructor; the constructors in this class
	 * use 1, 4 and 3.
	 */
	public static final short TYPE_MSG_LOG = 1;

	public static final short TYPE_MSG_START_LOG = 4;
	
	public static final short TYPE_TRAN_LOG = 2;
	
	public static final short TYPE_MSG_RESULT = 3;

	public MMSReportStruct(String tranPr,String status,String message) 
	{
		super(TYPE_MSG_LOG);
		
		if(DebugEchoEvent.isEnable()){
			logger_report.debug(resource.getBundle("regist.group.log", tranPr, status));
		}
		
		setAttribute(TRAN_PR, tranPr);
		setAttribute(TRAN_STATUS, status);
		setAttribute(LOG_MESSAGE, message);
		// Computed at construction through DateUtil, so the value reflects when the record was
		// built rather than when it later leaves the buffer.
		setAttribute(TRAN_SENDDATE, DateUtil.getFormatDate(DateUtil.serial_time));
	}
	
	@Override
	public  String getEventName(){
		return null;
	}
	
	public MMSReportStruct (String tranPr,String tranDate) 
	{
		super(TYPE_MSG_START_LOG);
		
		if(DebugEchoEvent.isEnable()){
			logger_report.debug(resource.getBundle("regist.group.start.log", tranPr));
		}
		
		setAttribute(TRAN_PR, tranPr);
		setAttribute(TRAN_DATE,tranDate);

	}

	
	/**
	 * TIME is stored as the report date, while TRAN_RSLTDATE gets its own stamp when this object
	 * is built.
	 */
	public MMSReportStruct(
			
			String KEY
			
			,String CODE
			
			,String TIME
			
			,String DESC
			
			,String NET)
	{
		super(TYPE_MSG_RESULT);
		
		if(DebugEchoEvent.isEnable()){
			logger_report.debug(resource.getBundle("regist.tran.report", KEY, CODE, TIME,DESC,NET));
		}
		
		setAttribute(TRAN_PR, KEY);
		setAttribute(TRAN_RSLT,CODE);
		setAttribute(LOG_MESSAGE,DESC);
		setAttribute(TRAN_REPORTDATE,TIME);
		setAttribute(TRAN_END_TELCO,NET);
		setAttribute(TRAN_RSLTDATE, DateUtil.getFormatDate(DateUtil.serial_time));
		// Every result record gets status "3" whatever CODE is; CODE is kept separately in
		// TRAN_RSLT.
		setAttribute(TRAN_STATUS, "3");
	}
	
	
	@Override 
	public String toString(){
		
		StringBuffer buffer  = null;
		
		try{
			buffer= new StringBuffer();
			buffer.append("MMSReport:");
			buffer.append("key[");
			buffer.append(getStringAttribute(TRAN_PR));
			buffer.append("] telco[");
			buffer.append(getStringAttribute(TRAN_END_TELCO));
			buffer.append("]status[");
			buffer.append(getStringAttribute(TRAN_STATUS));
			buffer.append("]rslt[");
			buffer.append(getStringAttribute(TRAN_RSLT));
			buffer.append("] ");
			return buffer.toString();
		}finally{
			buffer.setLength(0);
		}
		
	}

	
}
