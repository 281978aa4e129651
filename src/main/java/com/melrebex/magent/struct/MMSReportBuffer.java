/*
 * Collects MMS status records. Each setter builds one kind of MMSReportStruct (message log, group
 * start or delivery result) and either pushes it into this buffer or, when useBuffer is false,
 * broadcasts it at once through BroadcastEventBroker. When DebugEchoEvent is enabled, trace lines
 * go to the mms_tran logger.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.util.ReuseArrayBuffer;

import org.apache.log4j.Logger;

public class MMSReportBuffer extends ReuseArrayBuffer<MMSReportStruct>
{
	
	private static final MessageResource resource = MessageResource.getResource(MMSSendBuffer.class);
	
	private static final Logger logger = Logger.getLogger("mms_report");
	
	private static final Logger tran = Logger.getLogger("mms_tran");
	
	/**
	 * Logs the struct that is waiting for room, and supplies 10000 as the wait time when the
	 * buffer is full.
	 */
	@Override
	protected final long getFullWaitTime(MMSReportStruct struct)
	{
		logger.info(resource.getBundle("buffer.full.wait", struct.toString()));
		return 10000L;
	}
	
	private final void push(MMSReportStruct temp,boolean useBuffer)
	{			
		// When useBuffer is false the buffer is skipped; the struct can be broadcast directly
		// because MMSReportStruct is a BroadcastEvent.
		if(useBuffer == true)
		{
			push(temp);
		}else{
			BroadcastEventBroker.getInstance().broadcast(temp);
		}	
	}
	
	public void setMsgLog(MMSSendStruct info,String grpStatus, String message, boolean useBuffer)
	{
		// Uses the send request's TRAN_PR value as the message key.
		setMsgLog(info.getTranPr(),grpStatus,message,useBuffer);
	}
	
	public void setMsgLog(String msgKey,String status,String message, boolean useBuffer)
	{
		final MMSReportStruct temp = new MMSReportStruct(msgKey,status,message);
		push(temp,useBuffer);
	}
	
	public final void setGroupStartLog(String grpKey,String tranDate,boolean useBuffer)
	{
		final MMSReportStruct temp = new MMSReportStruct(grpKey,tranDate);
		push(temp,useBuffer);
		
		if(DebugEchoEvent.isEnable())
		{
			tran.debug(resource.getBundle("set.group.log", grpKey));
		}
	}
	
	public void setReportLog(
			
			String KEY
			
			,String CODE
			
			,String TIME
			
			,String DESC
			
			,String NET
			
			, boolean useBuffer)
	{
		final MMSReportStruct temp = new MMSReportStruct(KEY, CODE, TIME, DESC, NET);
		push(temp,useBuffer);
		
		if(DebugEchoEvent.isEnable())
		{
			tran.debug(resource.getBundle("set.report.log", KEY, CODE));
		}
	}
	
	
	
}
