/*
 * Drains a shared buffer of SMS reports and writes each one to a database table, using one update
 * statement for log reports and another for result reports. processMain connects once and loops:
 * innerProcess pops reports in a batch, updates each, and commits the timer when any were written;
 * when the buffer is empty it can run a validation query against the connection and then waits for
 * a push. Reports also arrive from a broadcast listener, registered by the validation method,
 * which calls _updateLog directly. Both paths go through methods synchronized on this task, so the
 * shared statements and initFlag are never used by two threads at once.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.jdbc.DeligatePreparedStatementInfo;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UtilDelegator;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.config.ResourceTableManager;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.SMSReportBuffer;
import com.melrebex.magent.struct.SMSReportStruct;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmsLogBufferMonitorTask extends AbstractDbTask_Direct {
	private static final MessageResource resource = MessageResource.getResource(SmsLogBufferMonitorTask.class);
	private static final Logger logger = Logger.getLogger("sms_report"); // $NON-NLS-1$
	
	/**
	 * A single mutable placeholder mapping whose key is fixed to #TABLE_NAME#; initStatement sets
	 * its value to the current table name before the query templates are converted.
	 */
	private final Map.Entry<String, String> entry = new Map.Entry<String, String>() {
		String value = null;
		public String getKey() { return "#TABLE_NAME#"; } // $NON-NLS-1$
		public String getValue() { return value; }
		public String setValue(String _value) {
			String old = value;
			value = _value;
			return old;
		}
	};
	
	DeligatePreparedStatementInfo infoUpdateLog;
	Statement psUpdateLog = null;
	
	DeligatePreparedStatementInfo infoUpdateResult;
	Statement psUpdateResult = null;
	
	DeligatePreparedStatementInfo infoSelectValidationQry = null;
	Statement psSelectValidationQry = null;
	
	protected String queryUpdateLog = null;
	protected String queryUpdateResult = null;
	protected String querySelectValidationQry = null;

	/**
	 * True while both update statements are prepared. initStatement returns early while it holds,
	 * and releaseStatement clears it so the next batch re-resolves the table name and prepares the
	 * statements on the current connection.
	 */
	boolean initFlag = false;
	
	/**
	 * Listener path: prepares the statements, runs one update and always releases the statements
	 * afterwards. Any Throwable is logged and gives false. Because it is synchronized on this
	 * task, it waits while innerProcess holds the lock for a batch.
	 */
	private final synchronized boolean _updateLog(SMSReportStruct struct) {
		try {
			initStatement();
			return updateLog(struct);
		} catch(Throwable thw) {
			logger.error("sms report update error", thw); // $NON-NLS-1$
		} finally {
			releaseStatement();
		}
		return false;
	}
	
	private static final boolean DEBUG = true;
	/**
	 * Returns false only when an exception was thrown. An unexpected affected-row count is logged
	 * but still returns true. The selector is closed in every case.
	 */
	private final boolean updateLog(SMSReportStruct struct) {
		ISelector selector = null;
		try {
			selector = struct.getSelector();
			int affect = 0;
			if(struct.isLog()) {
				logger.info(new StringBuilder("update log >> ").append(struct.toString()).toString()); // $NON-NLS-1$
				affect = DeligatePreparedStatementInfo.executeUpdate(infoUpdateLog, psUpdateLog, selector);
			} else {
				logger.info(new StringBuilder("update result >> ").append(struct.toString()).toString()); // $NON-NLS-1$
				affect = DeligatePreparedStatementInfo.executeUpdate(infoUpdateResult, psUpdateResult, selector);
			}
			
			// Exactly one row is expected. Any other count, zero or several, is logged as an error
			// with the report's key fields, but the batch continues.
			if(affect == 1) {
				String tranPr = selector.getParameter("TRAN_PR"); // $NON-NLS-1$
				String tranStatus = selector.getParameter("TRAN_STATUS"); // $NON-NLS-1$
				String tranResult = selector.getParameter("TRAN_RSLT"); // $NON-NLS-1$
				String tranTelco = selector.getParameter("TRAN_END_TELCO"); // $NON-NLS-1$
				String tranTime = selector.getParameter("TRAN_REPORTDATE"); // $NON-NLS-1$
				logger.debug(resource.getBundle("log.update.one.record.correctly", tranPr, tranStatus, tranResult, tranTelco, tranTime)); // $NON-NLS-1$
			} else {
				String tranPr = selector.getParameter("TRAN_PR"); // $NON-NLS-1$
				String tranStatus = selector.getParameter("TRAN_STATUS"); // $NON-NLS-1$
				String tranResult = selector.getParameter("TRAN_RSLT"); // $NON-NLS-1$
				String tranTelco = selector.getParameter("TRAN_END_TELCO"); // $NON-NLS-1$
				String tranTime = selector.getParameter("TRAN_REPORTDATE"); // $NON-NLS-1$
				logger.error(resource.getBundle("log.update.affect.none", String.valueOf(affect), tranPr, tranStatus, tranResult, tranTelco, tranTime)); // $NON-NLS-1$
			}	
		} catch(SQLException sqe) {
			logger.error(resource.getBundle("update.log.error", struct.toString()), sqe); // $NON-NLS-1$
			// An analysis result of 0 is the retry case. The report is pushed back onto the buffer
			// so it is not lost, and the connection is closed and reopened. A failed reconnect is
			// only logged here.
			switch(filter.analize(sqe)) {
				//retry
				case 0 : 
					BufferManager.getInstance().getSmsReportBuffer().pushBack(struct);
					try {
						if(conn != null) {
							logger.info("SQLException dbReconnect conn.close()"); // $NON-NLS-1$
							conn.close();
						}
					} catch(Exception e) {}
					// Cleared even when close threw, so connect always starts from a fresh
					// connection.
					conn = null;
					try {
						logger.info("SQLException dbReconnect connect()"); // $NON-NLS-1$
						connect(db_driver, db_url, db_id, db_pass);
					} catch(Throwable thw) {
						logger.error("SQLException dbReconnect connect() ex : ", thw);
					}
					break;
				default :
					break;
			}
			return false;
		} catch(Throwable thw) {
			logger.error(resource.getBundle("update.log.error"), thw); // $NON-NLS-1$
			// Non-SQL failures pause for three seconds before returning false, which ends the
			// current batch.
			sleep();
			return false;
		} finally {
			ObjectFinalizer.close(selector);
		}
		return true;
	}
	
	/**
	 * Uses the same close-and-reconnect steps as the update path, but rethrows a failed connect.
	 * Because it is called from a catch block, that Throwable escapes innerProcess, and
	 * processMain then closes the connection and stops.
	 */
	private void dbReconnectValidation(SQLException sqe)
			throws Throwable {
		switch (filter.analize(sqe)) {
		case 0 :
			try {
				if (conn != null) {
					logger.info("Validation SQLException dbReconnect conn.close()");
					conn.close();
				}
			} catch (Exception e) {
				// nothing to do
			}
			conn = null;
			try {
				logger.info("Validation SQLException dbReconnect connect()");
				connect(db_driver, db_url, db_id, db_pass);
			} catch (Throwable thw) {
				logger.error("Validation SQLException dbReconnect connect() ex : ",
						thw);
				throw thw;
			}
			break;
		}
	}
	
	private void sleep() {
		try {
			logger.info("SQLException Thread Sleep 3 Second"); // $NON-NLS-1$
			Thread.sleep(3000);
		} catch(Exception e) {}
	}
	
	/**
	 * Does nothing while initFlag is set. Otherwise it closes any leftover statements, resolves
	 * the table name for resourceKey, substitutes it into both query templates and prepares both
	 * statements on conn. If any step throws, initFlag stays false.
	 */
	private final synchronized void initStatement() throws Exception {
		if(initFlag) {
			return;
		}
		
		releaseStatement();
		
		String tableName = ResourceTableManager.getInstance().getResourceName(resourceKey);
		entry.setValue(tableName);
		
		String _queryUpdateLog = UtilDelegator.convertString(queryUpdateLog, entry);
		infoUpdateLog = DeligatePreparedStatementInfo.getInstance(_queryUpdateLog);
		psUpdateLog = DeligatePreparedStatementInfo.getStatement(conn, infoUpdateLog);

		String _queryUpdateResult = UtilDelegator.convertString(queryUpdateResult, entry);
		infoUpdateResult = DeligatePreparedStatementInfo.getInstance(_queryUpdateResult);
		psUpdateResult = DeligatePreparedStatementInfo.getStatement(conn, infoUpdateResult);
		
		initFlag = true;
	}
	
	/**
	 * Clears initFlag before closing anything, so even a failed close forces a full rebuild next
	 * time. Close errors are logged and the fields are nulled regardless.
	 */
	private final void releaseStatement() {
		initFlag = false;
		
		if(DebugEchoEvent.isEnable()) {
			logger.debug(resource.getBundle("task.release.statement"));
		}
		
		if(psUpdateLog != null) {
			try {
				psUpdateLog.close();	
			} catch(Throwable thw) {
				logger.error(resource.getBundle("release.resource.error"), thw); // $NON-NLS-1$
			}
			psUpdateLog = null;
		}
		if(psUpdateResult != null) {
			try {
				psUpdateResult.close();	
			} catch(Throwable thw) {
				logger.error(resource.getBundle("release.resource.error"), thw); // $NON-NLS-1$
			}
			psUpdateResult = null;
		}
	}
	
	@Override
	public void processMain() throws Throwable {
		logger.info("task.processMain.Start"); // $NON-NLS-1$
		SMSReportBuffer report = BufferManager.getInstance().getSmsReportBuffer();
		connect(db_driver, db_url, db_id, db_pass);
		while(true) {
			try {
				if(innerProcess(report) > 0) {
					getTimer().commit(System.currentTimeMillis());
				}
			} catch(Throwable thw) {
				logger.error("task.processMain.unknown.error", thw); // $NON-NLS-1$
				try {
					if(conn != null) {
						conn.close();
					}
				} catch(Exception e) {}
				conn = null;
				return;
			}
			
			if(report.isEmpty()) {
				report.waitOnPush(emptyBufferWait);
			}
		}		
	}
	
	private synchronized int innerProcess(SMSReportBuffer report) throws Throwable {
		// Empty-buffer cycle: runs the validation query only when the property equals "true",
		// ignoring case, and always returns 0.
		if(report.size() == 0) {
			//one cycle check
			try {
				String validationFlag = MagentConfig.getProperty("sms.logbuffer.validation.query", "false"); // $NON-NLS-1$ // $NON-NLS-2$
				if(validationFlag.toLowerCase().equals("true")) { // $NON-NLS-1$
					infoSelectValidationQry = DeligatePreparedStatementInfo.getInstance(querySelectValidationQry);
					psSelectValidationQry = DeligatePreparedStatementInfo.getStatement(conn, infoSelectValidationQry);
					psSelectValidationQry.executeQuery(querySelectValidationQry);
					psSelectValidationQry.close();
					psSelectValidationQry = null;
				}
				
				if(DebugEchoEvent.isEnable()) {
					logger.debug(resource.getBundle("logbuffer.empty.skip")); // $NON-NLS-1$
				}
			} catch(SQLException sqe) {
				logger.error(new StringBuilder("Validation SQLException ex : ") // $NON-NLS-1$
				.append(sqe.getMessage()).append(", ErrorCode : ").append(sqe.getErrorCode()).toString()); // $NON-NLS-1$
				// A reconnect failure propagates out of this method; otherwise the loop pauses
				// three seconds. Other errors in this block are only logged.
				dbReconnectValidation(sqe);
				
				sleep();
			} catch(Throwable thw) {
				logger.error("validationQry init error", thw); // $NON-NLS-1$
			}
			return 0;
		}
		
		if(DebugEchoEvent.isEnable()) {
			logger.debug(resource.getBundle("process.execute.start", getDesc())); // $NON-NLS-1$
		}
		try {
			initStatement();
			
			SMSReportStruct struct = null;
			int count = 0;
			// Pops until the buffer returns null, pausing 20 ms per report. A failed update ends
			// the batch with the count so far: three successes then a failure return 3.
			while((struct = report.pop(10000)) != null) {
				Thread.sleep(20);
				synchronized(this) {
					initStatement();
					if(!updateLog(struct)) {
						return count;
					}
				}
				count++;
			}
			
			if(count > 0) {
				logger.debug(resource.getBundle("buffer.patch.complete", String.valueOf(count))); // $NON-NLS-1$
				return count;
			}
			
			if(DebugEchoEvent.isEnable()) {
				logger.debug(resource.getBundle("buffer.patch.complete", String.valueOf(count))); // $NON-NLS-1$
			}
			
			return count;
		} catch(Throwable thw) {
			throw thw;
		} finally {
			// Statements are released after every batch, so each batch prepares them afresh.
			synchronized(this) {
				releaseStatement();
			}
		}
	}

	/**
	 * Loads the three SQL templates and resolves the table name once, discarding the result. It
	 * then registers the listener so broadcast reports are written immediately, bypassing the
	 * buffer.
	 */
	@ValidationMethod
	private final void validate_SmsSourceTableScanTask() {
		queryUpdateLog = sql.getSql("sms-query-update-log"); // $NON-NLS-1$
		queryUpdateResult = sql.getSql("sms-query-update-result"); // $NON-NLS-1$
		querySelectValidationQry = sql.getSql("sms-query-select-validationQuery"); // $NON-NLS-1$
		
		ResourceTableManager.getInstance().getResourceName(resourceKey);
		
		//listener regist
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}
	
	@MemberField(elementName = "resource-target-id", nullable = false)
	String resourceKey = null;
	
	@MemberField(elementName = "resource-driver", nullable = false)
	String db_driver = null;
	@MemberField(elementName = "resource-url", nullable = false)
	String db_url = null;
	@MemberField(elementName = "resource-id", nullable = false)
	String db_id = null;
	@MemberField(elementName = "resource-pass", nullable = false)
	String db_pass = null;
	
	/**
	 * Each broadcast SMSReportStruct is written through _updateLog, outside the buffered batch.
	 */
	private final BroadcastEventListener<SMSReportStruct> listener = new BroadcastEventListenerAdapter<SMSReportStruct>(SMSReportStruct.class) {
		protected void fire(SMSReportStruct event) {
			_updateLog(event);
		}
	};
}
