/*
 * Process-wide singleton that decides whether queued SMS and MMS messages are still within their
 * time-to-live. validateTTLChecker turns a configured value of zero or less into a bypass that
 * accepts every message. The private constructor runs it once, so both bypass flags start true
 * until values are set and validation runs again.
 */
package com.melrebex.magent.util;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.magent.struct.MMSSendStruct;
import com.melrebex.magent.struct.SMSSendStruct;

public class TTLChecker {
	
	private static final TTLChecker instance = new TTLChecker();
	
	@StaticInstanciateMethod
	public static final TTLChecker getInstance()
	{
		return instance;
	}
	
	@MemberField(elementName = "sms-ttl", nullable = false)
	int smsTtl = 0;
	
	@MemberField(elementName = "mms-ttl", nullable = false)
	int mmsTtl = 0;
	
	boolean smsBypass = true;
	boolean mmsBypass = true;
	
	public final int getSmsTtl() {
		return smsTtl;
	}

	public final void setSmsTtl(int smsTtl) {
		this.smsTtl = smsTtl;
	}

	public final int getMmsTtl() {
		return mmsTtl;
	}

	public final void setMmsTtl(int mmsTtl) {
		this.mmsTtl = mmsTtl;
	}
	
	public final boolean isSmsBypass() {
		return smsBypass;
	}

	public final boolean isMmsBypass() {
		return mmsBypass;
	}

	@ValidationMethod
	public final void validateTTLChecker()
	{
		smsBypass = smsTtl <= 0;
		mmsBypass = mmsTtl <= 0;
	}
	
	public boolean isValidate( SMSSendStruct struct )
	{
		if( smsBypass ) return true;
		// The expiry comes from value index 6 of the message. smsTtl itself only switches this
		// check on or off.
		String ttl = struct.getValue(6);
		String now = DateUtil.getFormatDate( DateUtil.serial_time );
		// Strings compare lexicographically, which matches time order for equal-width timestamps.
		// A message passes only while now sorts strictly before its expiry, so an equal time is
		// rejected.
		if( now.compareTo(ttl) < 0 ) return true;
		return false;
	}
	
	public boolean isValidate( MMSSendStruct struct )
	{
		if( mmsBypass ) return true;
		// As for SMS, the expiry is taken from the message and mmsTtl only enables the check.
		String ttl = struct.getTtlDate();  
		String now = DateUtil.getFormatDate( DateUtil.serial_time );
		if( now.compareTo(ttl) < 0 ) return true;
		return false;
	}
	
	private TTLChecker(){ validateTTLChecker(); }
}
