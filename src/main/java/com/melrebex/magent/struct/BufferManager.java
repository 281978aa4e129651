/*
 * Provides one shared holder, reached through getInstance, for the four buffers that carry SMS and
 * MMS send requests and reports. Each buffer's limit arrives from a configuration element into an
 * int field that defaults to 10, and validationManager copies those limits into the buffers. The
 * buffers are created once along with the instance, so every caller of the getters works on the
 * same four objects.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.annotation.ValidationMethod;

public class BufferManager
{
	private static final BufferManager instance = new BufferManager();
	
	@StaticInstanciateMethod
	public static final BufferManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Private, so the static instance stays the only one.
	 */
	private BufferManager()
	{
		
	}
	
	final SMSSendBuffer smsSendBuffer = new SMSSendBuffer();
	
	final SMSReportBuffer smsReportBuffer = new SMSReportBuffer();
	
	final MMSSendBuffer mmsSendBuffer = new MMSSendBuffer();
	
	final MMSReportBuffer mmsReportBuffer = new MMSReportBuffer();
	
	public SMSSendBuffer getSmsSendBuffer()
	{
		return smsSendBuffer;
	}
	
	public MMSSendBuffer getMmsSendBuffer()
	{
		return mmsSendBuffer;
	}
	
	public SMSReportBuffer getSmsReportBuffer()
	{
		return smsReportBuffer;
	}
	
	public MMSReportBuffer getMmsReportBuffer()
	{
		return mmsReportBuffer;
	}
	
	@MemberField(elementName="sms-send-buffer-limit")
	int smsSendBufferLimit = 10;
	
	@MemberField(elementName="sms-report-buffer-limit")
	int smsReportBufferLimit = 10;
	
	@MemberField(elementName="mms-send-buffer-limit")
	int mmsSendBufferLimit = 10;
	
	/**
	 * Bound from the element "mms-result-buffer-limit", but it sets the limit of the report
	 * buffer.
	 */
	@MemberField(elementName="mms-result-buffer-limit")
	int mmsReportBufferLimit = 10;

	public final int getSmsSendBufferLimit()
	{
		return smsSendBufferLimit;
	}

	public final void setSmsSendBufferLimit(int smsSendBufferLimit)
	{
		this.smsSendBufferLimit = smsSendBufferLimit;
	}

	public final int getSmsReportBufferLimit()
	{
		return smsReportBufferLimit;
	}

	public final void setSmsReportBufferLimit(int smsReportBufferLimit)
	{
		this.smsReportBufferLimit = smsReportBufferLimit;
	}

	public final int getMmsSendBufferLimit()
	{
		return mmsSendBufferLimit;
	}

	public final void setMmsSendBufferLimit(int mmsSendBufferLimit)
	{
		this.mmsSendBufferLimit = mmsSendBufferLimit;
	}

	public final int getMmsReportBufferLimit()
{
		return mmsReportBufferLimit;
	}
	
	public final void setMmsReportBufferLimit(int mmsReportBufferLimit)
	{
		this.mmsReportBufferLimit = mmsReportBufferLimit;
	}

	/**
	 * Only positive limits are applied: a value of 0 or below leaves that buffer with the limit it
	 * already has, so an sms-send-buffer-limit of 0 keeps the SMS send buffer's own limit. Setters
	 * called after validation change only the int field and not the buffer, unless this method
	 * runs again.
	 */
	@ValidationMethod
	public final void validationManager()
	{
		
		if(smsSendBufferLimit > 0)
		{
			smsSendBuffer.setLimit(smsSendBufferLimit);
		}
		
		if(smsReportBufferLimit > 0)
		{
			smsReportBuffer.setLimit(smsReportBufferLimit);
		}
		
		if(mmsSendBufferLimit > 0)
		{
			mmsSendBuffer.setLimit(mmsSendBufferLimit);
		}
		
		if(mmsReportBufferLimit > 0)
		{
			mmsReportBuffer.setLimit(mmsReportBufferLimit);
		}
		
	}

	
}
