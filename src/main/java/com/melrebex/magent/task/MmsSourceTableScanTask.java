/*
 * Reads MMS rows from a source table and moves them into the shared MMS send buffer, in an endless
 * polling loop. Each pass builds the connection and statements with the configured table names,
 * selects up to as many rows as the buffer has free slots, loads each row's contents, updates the
 * row, and pushes row and contents into the buffer. Rows that fail go to the report buffer with an
 * error code. Every pass closes its statements and connection afterwards, and the loop waits
 * whenever the buffer is full, the timer is suspended or a pass finds nothing.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.broker.util.jdbc.DeligatePreparedStatementInfo;
import com.melrebex.broker.util.jdbc.ResultSetTransferTableWrapper;
import com.melrebex.magent.AuthEvent;
import com.melrebex.magent.HasNoRcptListException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UtilDelegator;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.config.ResourceTableManager;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSSendBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsSourceTableScanTask extends AbstractDbTask {
	
	private static final MessageResource resource = MessageResource.getResource(MmsSourceTableScanTask.class);
	private static final Logger logger = Logger.getLogger("mms_send");
	private static final Logger tran = Logger.getLogger("mms_tran");

	private static final Logger common = Logger.getLogger("common");
	
	public static final String GROUP_INTO_BUFFER = "6";
	/**
	 * Error codes for the report buffer: Y when a row fails with HasNoRcptListException, X for any
	 * other failure.
	 */
	public static final String MSG_HAS_NO_RCPT_ERROR = "Y";
	public static final String MSG_ETC_ERROR = "X";
	
	/**
	 * Holds the #CONTENT_TABLE# placeholder; initStatement sets its value to the table name
	 * resolved from resourceContentKey.
	 */
	private final Map.Entry<String,String>  contentEntry
	= new Map.Entry<String,String>() {
		String value = null;

		public String getKey() {
			return "#CONTENT_TABLE#";
		}

		public String getValue() {
			return value;
		}

		public String setValue(String _value) {
			String old = value;
			value = _value;
			return old;
		}
	};
	
	/**
	 * Holds the #MSG_TABLE# placeholder; initStatement sets its value to the table name resolved
	 * from resourceMsgKey.
	 */
	private final Map.Entry<String,String>  msgEntry
	= new Map.Entry<String,String>() {
		String value = null;

		public String getKey() {
			return "#MSG_TABLE#";
		}

		public String getValue() {
			return value;
		}

		public String setValue(String _value) {
			String old = value;
			value = _value;
			return old;
		}
	};

    /**
     * Passed to UtilDelegator.convertString so that every query gets both table placeholders
     * substituted with the current values.
     */
    @SuppressWarnings("unchecked")
	private final Map.Entry<String,String>[] entrys = new Map.Entry[]{ 
    	this.contentEntry,
    	this.msgEntry
    }; 
	
	
	/**
	 * This plain statement runs the row select, which gets ${...} substitution from the map at run
	 * time, and the no-send and TTL updates.
	 */
	Statement stmt = null;
	String infoSelectCheckedTarget = null;
	
	Statement psSelectContents = null;
	Statement psUpdatePushTarget = null;
	
	DeligatePreparedStatementInfo infoSelectContentsTarget = null;
	DeligatePreparedStatementInfo infoUpdatePushTarget = null;
	
	
    /**
     * initFlag is set only after every statement has been built, so a failure partway through
     * leaves it false and the next call rebuilds from a clean release.
     */
    private final void initStatement() throws Exception{
    	if(initFlag){
    		return;
    	}
    	
    	releaseStatement();
    	
    	connect();
    	
		String resourceNameOfContent = ResourceTableManager.getInstance().getResourceName(resourceContentKey);
		String resourceNameOfMsg = ResourceTableManager.getInstance().getResourceName(resourceMsgKey);

    	this.contentEntry.setValue(resourceNameOfContent);
    	this.msgEntry.setValue(resourceNameOfMsg);

    	infoSelectCheckedTarget = UtilDelegator.convertString(querySelectCheckedTarget, this.entrys);
    	stmt = conn.createStatement();
    	
    	String _querySelectContentsTarget = UtilDelegator.convertString(querySelectContentsTarget, this.entrys);
		infoSelectContentsTarget = DeligatePreparedStatementInfo.getInstance(_querySelectContentsTarget);
		psSelectContents = DeligatePreparedStatementInfo.getStatement(conn, infoSelectContentsTarget);
		
		String _queryUpdatePushTarget = UtilDelegator.convertString(queryUpdatePushTarget, this.entrys);
		infoUpdatePushTarget = DeligatePreparedStatementInfo.getInstance(_queryUpdatePushTarget);
		psUpdatePushTarget = DeligatePreparedStatementInfo.getStatement(conn, infoUpdatePushTarget);
		
		initFlag = true;
	}
    
    /**
     * Clears initFlag first so the next initStatement rebuilds everything; a close failure is
     * logged and the remaining resources are still closed.
     */
    private final void releaseStatement() {
    	initFlag = false;
    	if(stmt != null){
        	try{ stmt.close(); }catch(Throwable e){
        		logger.error(resource.getBundle("release.resource.error"), e);
        	}
        	stmt = null;
    	}
    	
    	if(psSelectContents != null){
        	try{ psSelectContents.close(); }catch(Throwable e){
        		logger.error(resource.getBundle("release.resource.error"), e);
        	}
        	psSelectContents = null;
    	}
    	
		if(psUpdatePushTarget != null){
	    	try{ psUpdatePushTarget.close(); }catch(Throwable e){
	    		logger.error(resource.getBundle("release.resource.error"), e);
	    	}
	    	psUpdatePushTarget = null;
		}
		
    	if(conn != null){
	    	try{
	    		conn.close();
			}catch(Throwable thw){
				logger.error(resource.getBundle("release.resource.error"), thw);
			}
    	}
    	
    }
    
    /**
     * Returns the new suspendLog flag, which is true when the next suspension should be logged, so
     * a long suspension logs only once. A full buffer waits up to 60 s for a pop, a suspended
     * timer waits up to 60 s on the timer, and a pass with no rows or with an error waits
     * tableEmptyWait.
     */
    private final boolean _process(MMSSendBuffer buffer, boolean suspendLog) throws Throwable {
    	ITimer localTimer = getTimer();
    	if( buffer.isFull() ){
    		logger.warn(resource.getBundle("send.buffer.full"));
    		buffer.waitOnPop(60000);
    		return suspendLog;
    	}
    	
    	if(localTimer.isSuspend()){
			if(suspendLog){
				logger.debug(resource.getBundle("task.suspended",getDesc()));
				suspendLog = false;
			}
			
    		try{
	    		synchronized(localTimer){
	    			localTimer.wait(60000);
	    		}
    		}catch(Throwable thw){
    			if(DebugEchoEvent.isEnable()) logger.error("timer waiting error", thw);
    		}
    		
			return suspendLog;
    	}else{
			// Re-arms the suspend log so the next suspension is reported again.
			suspendLog = true;	// ready for next event
    	}
		
		try{
			initStatement();
			if(processMain(buffer)== 0){
				try{
		    		synchronized(localTimer){
						localTimer.wait(tableEmptyWait);
		    		}
				}catch(Throwable thw){
					if(DebugEchoEvent.isEnable()) logger.error("timer waiting error", thw);
				}
			}
		}catch(Throwable thw){
			logger.error("task.inner.process.error", thw);
			if(thw instanceof SQLException){
				releaseStatement();
			}
    		try{
	    		synchronized(localTimer){
					localTimer.wait(tableEmptyWait);
	    		}
    		}catch(Throwable _thw){
    			if(DebugEchoEvent.isEnable()) logger.error("timer waiting error", _thw);
    		}
		}finally{
			// Resources are released after every pass, whether it succeeded or failed, so each
			// pass opens a fresh connection.
			releaseStatement();
		}
		
		int limit = buffer.getLimit();
		int size = buffer.size();
		// Backs off while the buffer is more than half full. For example, with limit 1000 and size
		// 600, 400 < 600 holds, so it waits until size drops to 500, where 500 < 500 is false.
		if(limit - size < size){
			logger.info(resource.getBundle("mms.send.buffer.shrink.wait.start", String.valueOf(size), String.valueOf(limit)));
			do{
				buffer.waitOnPop(10000);
				size = buffer.size();
			}while(limit - size < size);
			logger.info(resource.getBundle("mms.send.buffer.shrink.wait.finish", String.valueOf(size), String.valueOf(limit)));
		}
		return suspendLog;
	}
    
	@Override
	public void processMain() throws Throwable {
		MMSSendBuffer buffer = BufferManager.getInstance().getMmsSendBuffer();
		
		if(ttlUpdate > 0){
			processNoSendDataUpdate();
		}
		
		boolean suspendLog = true;
		
		getTimer();
		while(true){
			try{
				
				suspendLog = _process(buffer, suspendLog);
				
			}catch (Throwable thw) {
				logger.error("process error", thw);
			}
		}
	}
	/**
	 * Returns the number of rows taken from the select, and _process treats 0 as an empty table.
	 * The map starts with addInfo and LIMIT, and each row's columns are then read through the same
	 * map.
	 */
	protected int processMain(MMSSendBuffer buffer) throws Throwable {
		if(DebugEchoEvent.isEnable()) logger.info(resource.getBundle("process.execute.start",this.getDesc()));
		
		boolean useBuffer = MagentConfig.getProperty("mms.send.use.buffer","true").equalsIgnoreCase("true");

		HashMap map = null;
		ISelector selector = null;
		ISheet selectorMsg = null;
		ISheet selectorContents = null;
		ResultSet rs = null;
		try {
			map = new HashMap();
			map.putAll(this.addInfo);
			
			MMSReportBuffer grpLogBuffer = BufferManager.getInstance().getMmsReportBuffer();
			
			// LIMIT is the free buffer space, e.g. limit 1000 with size 250 gives "750", so one
			// pass never fetches more rows than the buffer can take.
			String limit = String.valueOf( buffer.getLimit() - buffer.size() );
			map.put("LIMIT",limit);
			
			if(DebugEchoEvent.isEnable()) logger.debug( resource.getBundle("select.checked.target.start", limit));
			rs = DeligatePreparedStatementInfo.executeQuery(infoSelectCheckedTarget, stmt, map,"${","}");
			
			// The result set is copied into a sheet and closed at once, so the same statement
			// stays free for the per-row queries below.
			selectorMsg = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
			rs.close();
        	rs = null;
        		
			if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("select.checked.target.result.patch.start", String.valueOf(selectorMsg.getRecordCnt())));
			int patchCnt = 0;
						
			selectorMsg.open();

			int cnt;
			
			// One Calendar instance is read for each row, so every row in a pass gets the same
			// TRAN_SENDDATE, formatted as yyyyMMddHHmmss.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");			

			while(selectorMsg.next(map)){
				selector = MapDelegateSelector.getInstance(map);
				if(DebugEchoEvent.isEnable()) tran.debug(resource.getBundle("patch.from.cache",selector.getParameter("TRAN_PR")));
				
				patchCnt++;
				
				rs = DeligatePreparedStatementInfo.executeQuery(infoSelectContentsTarget, psSelectContents, selector);
				
				if(DebugEchoEvent.isEnable()) logger.info(resource.getBundle("select.content.list", selector.getParameter("TRAN_PR")));
				
				selectorContents = ResultSetTransferTableWrapper.getInstanceFromResultSet(null,rs);
				
				ObjectFinalizer.close(rs);
       			rs = null;
				
				try {    					
    				
    				selector.setParameter("TRAN_SENDDATE", dateFormat.format(calendar.getTime()));

    				// The property must be set. If it is null, this throws inside the row's try,
    				// and the row is reported with code X.
    				if(MagentConfig.getProperty("default_senderkey_use").toLowerCase().equals("true")) {
    					selector.setParameter("TRAN_SENDER_KEY", MagentConfig.getProperty("sender_key"));
    				}
    				String filteringPhone = selector.getParameter("TRAN_PHONE");
    				// Removes hyphens from the phone number, e.g. "010-1234-5678" becomes
    				// "01012345678", before the update stores it.
    				selector.setParameter("TRAN_PHONE", filteringPhone.replaceAll("[-]", ""));
    				
					cnt = DeligatePreparedStatementInfo.executeUpdate(infoUpdatePushTarget, psUpdatePushTarget, selector);
					
    				// A row goes into the send buffer only if the update changed exactly one row;
    				// a count of 0 or more than 1 is logged and the row is skipped.
    				if(cnt == 1) {
						buffer.pushLog(selector, selectorContents);
    				}else{
    					logger.warn(resource.getBundle("push.grp.info.update.fail", 
    							selector.getParameter("TRAN_PR"), String.valueOf(cnt)));
    				}
    				
    			}catch (Throwable thw) {
    				logger.error("send push buffer error", thw);
    				
    				// Any failure on one row is reported through the report buffer, and the loop
    				// goes on to the next row instead of stopping the pass.
    				String errCode = MSG_HAS_NO_RCPT_ERROR;
    				if( (thw instanceof HasNoRcptListException) == false ){
    					errCode = MSG_ETC_ERROR;
    				}
    				
    				grpLogBuffer.setMsgLog(map.get("TRAN_PR").toString(),errCode,thw.toString(),useBuffer);
    			}
				
				if(DebugEchoEvent.isEnable()) tran.debug(new StringBuilder("put buffer >> ").append(map.get("TRAN_PR")).toString());
				
				
				// Per-row resources are closed here, so only the current row's objects are open at
				// one time.
				ObjectFinalizer.close(selectorContents);
				ObjectFinalizer.close(selector);
				selectorContents = null;
			}
			
			// A non-zero count is always logged at debug level, while a zero count is logged only
			// when debug echo is enabled.
			if( patchCnt > 0 )  logger.debug(resource.getBundle("select.checked.target.result.patch.end", String.valueOf(patchCnt)));
			else if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("select.checked.target.result.patch.end", String.valueOf(patchCnt)));

			ObjectFinalizer.close(selectorMsg);
			selectorMsg = null;
			return patchCnt; 
		}finally{
			ObjectFinalizer.close(selector);
			ObjectFinalizer.close(selectorMsg);
			ObjectFinalizer.close(selectorContents);
			ObjectFinalizer.close(rs);
		}
	}
	

	/**
	 * Runs the no-send update as a single statement, with both table placeholders substituted.
	 * Errors are logged and not rethrown, and the connection is always released.
	 */
	final void processNoSendDataUpdate() throws Exception {
    	try{
    		initStatement();

    		String _queryUpdatePushNoSendTarget = UtilDelegator.convertString(queryUpdatePushNoSendTarget, this.entrys);
    		int cntNoSendData = stmt.executeUpdate(_queryUpdatePushNoSendTarget);
    		if(DebugEchoEvent.isEnable()) logger.warn(resource.getBundle("update.nosend.data.update", String.valueOf(cntNoSendData)));
		}catch(Throwable thw){
			logger.error(resource.getBundle("process.nosend.data.update.error"), thw);
		}finally{
			releaseStatement();
		}
	}

	/**
	 * Runs the out-of-TTL update. Returning on zero rows skips only the log, because finally still
	 * releases the statements.
	 */
	final void processOutOfTTL() throws Exception {
		try{
			initStatement();

			String _queryUpdateOutofTTLMsg = UtilDelegator.convertString(queryUpdateOutofTTLMsg, this.entrys);
			int cntMarkGroup = stmt.executeUpdate(_queryUpdateOutofTTLMsg);

			if(cntMarkGroup == 0){
				return;
			}

			if(DebugEchoEvent.isEnable()) logger.info(resource.getBundle("mark.out.of.ttl.group", String.valueOf( cntMarkGroup )));
		}catch(Throwable thw){
			logger.error(resource.getBundle("process.out.of.ttl.error"), thw);
		}finally{
			releaseStatement();
		}
	}
	
	/**
	 * The listener accepts only actor type 2 as a target.
	 */
	final AuthEvent.Listener listener = (new AuthEvent.Listener(this) {
		protected boolean isTarget(int actorType){
			if(actorType == 2){
				return true;
			}
			return false;
		}
	});            
	
    /**
     * Loads the five SQL texts by key. They must be present before initStatement substitutes table
     * names into them.
     */
    @ValidationMethod
    private final void validateMmsSourceTableScanTask(){
		queryUpdatePushNoSendTarget = sql.getSql("mms-query-update-pushed-nosend-target");
		queryUpdateOutofTTLMsg = sql.getSql("mms-query-update-out-of-ttl-msg");
		querySelectCheckedTarget = sql.getSql("mms-query-select-send-target");
		querySelectContentsTarget = sql.getSql("mms-query-select-contents-target");
		queryUpdatePushTarget = sql.getSql("mms-query-update-pushed-target");
    }
	
	 /**
	  * Resource keys that ResourceTableManager resolves to the content and message table names.
	  */
	 @MemberField(elementName="resource-content-id", nullable=false)
	 String resourceContentKey = null;
	 
	 @MemberField(elementName="resource-msg-id", nullable=false)
	 String resourceMsgKey = null;

	 /**
	  * Milliseconds to wait on the timer after a pass that finds no rows or that fails.
	  */
	 @MemberField(elementName="table-empty-wait")
	 long tableEmptyWait = 5000L;
	 
	 /**
	  * A value above 0 runs the no-send update once when processMain starts.
	  */
	 @MemberField(elementName="update-outof-ttl", nullable=false)
	 int ttlUpdate = 0;
	 
	 protected String queryUpdateOutofTTLMsg = null;
	 protected String queryUpdatePushNoSendTarget = null;
	 protected String queryUpdatePushTarget = null;
	 protected String querySelectCheckedTarget = null;
	 protected String querySelectContentsTarget = null;
	 
	 /**
	  * True while the connection and statements are built; releaseStatement sets it to false.
	  */
	 boolean initFlag = false;
	 
}
