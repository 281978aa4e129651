package com.melrebex.magent;

/**
 * The status values are stored codes, not an order: in progress is "4" and complete is "2".
 * Compare them only for equality.
 */
public interface MelreBex 
{
	//--default 보내는 Dispatcher MT 상태 flag
	String
	STATUS_INIT         = "1",//--Query 된 상태.
	STATUS_SEND_PROCESS = "4",//--보내는 중/500 MT (인정)대기
	STATUS_SEND_COMPLETE= "2",//--보내는 처리완료/600 Report 
	STATUS_RECEVE_REPORT= "3",//--Report 받은 상태.
	STATUS_SEND_ERROR   = "5",//--전송 실패.
	STATUS_SEND_RETRY  = "9";//--재전송 Data 

	// SendResult 에 들어가는 flag 관련 정보 
	String
	RSLT_OUT_OF_TTL_CODE = "OT";     //--허용된 시간을 벗어나 질의된 상태(submitDate)

	// TFR_STATE 
	String RSLT_SEND_COMPLETE = "02";    //--sendComplete
	/**
	 * The two-digit result codes are a separate set from the one-digit STATUS codes.
	 */
	String RSLT_SEND_PROCESS = "04";     //--sendProcess 
	String RSLT_SEND_ERROR = "01";      //--sendError 
	
}
