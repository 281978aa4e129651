/*
 * Applies MMS report records to database tables. A worker loop in processMain drains the shared
 * MMSReportBuffer and hands each MMSReportStruct to processLog, and a broadcast listener
 * registered during validation calls the same method for events. processLog prepares only the
 * update statement that matches the record type (4 send start, 1 per-message ACK, 3 send result),
 * runs it with the record's selector as parameters, and closes it again in its finally block. When
 * the SQL filter classifies an SQLException as 0, the record is pushed back to the buffer and the
 * connection is rebuilt. While the buffer is empty, an optional validation query exercises the
 * connection.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.jdbc.DeligatePreparedStatementInfo;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UtilDelegator;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.config.ResourceTableManager;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSReportStruct;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsLogBufferMonitorTask extends AbstractDbTask_Direct {

	private static final MessageResource resource = MessageResource.getResource(MmsLogBufferMonitorTask.class);

	private static final Logger logger = Logger.getLogger("mms_report");
	private static final Logger common = Logger.getLogger("common");

	private static final boolean DEBUG = true;
	/**
	 * Each entry pairs a placeholder token with a table name, which initStatement fills in from
	 * ResourceTableManager before any query is converted.
	 */
	private final MappingEntry contentEntry = new MappingEntry("#CONTENT_TABLE#");
	private final MappingEntry msgEntry = new MappingEntry("#MSG_TABLE#");

	/**
	 * Both placeholder entries are handed to UtilDelegator.convertString together, so one query
	 * text may reference the content table, the message table or both.
	 */
	private final Map.Entry<String, String>[] entrys = new Map.Entry[] {
            contentEntry, msgEntry };

	DeligatePreparedStatementInfo infoTranUpdateStart = null;
	DeligatePreparedStatementInfo infoMsgUpdateLog = null;
	DeligatePreparedStatementInfo infoUpdateLog = null;
	DeligatePreparedStatementInfo infoUpdateResult = null;
	Statement psTranUpdateStart = null;
	Statement psMsgUpdateLog = null;
	Statement psUpdateLog = null;
	Statement psUpdateResult = null;
	
	DeligatePreparedStatementInfo infoSelectValidationQry = null;
	Statement psSelectValidationQry = null;
	
	protected String queryMsgUpdateLog = null;
	protected String queryTranUpdateStart = null;
	protected String queryUpdateResult = null;
	protected String querySelectValidationQry = null;

	/**
	 * Set by initStatement and cleared by releaseStatement. Because processLog always releases in
	 * its finally block, the flag is false again at the start of every call.
	 */
	boolean initFlag = false;

	/**
	 * Resolves both table names, converts only the query for this record's type and prepares its
	 * statement on the current conn. The other statement fields stay null, so processLog must call
	 * this before its switch on the same type.
	 */
	private final void initStatement(final MMSReportStruct struct) throws Exception {

		if (initFlag) {
			return;
		}
		// Closes any statements still open from an earlier call before the fields are reassigned.
		releaseStatement();
		String tableContentName = ResourceTableManager.getInstance().getResourceName(resourceContentKey);
		contentEntry.setValue(tableContentName);
		
		String tableMsgName = ResourceTableManager.getInstance().getResourceName(resourceMsgKey);
		msgEntry.setValue(tableMsgName);

		String _queryUpdateResult = null;
		String _queryMsgUpdateLog = null;
		String _queryTranUpdateStart = null;		


		// A type other than 1, 3 or 4 prepares nothing here; processLog then rejects it in its
		// default branch.
		if (struct.getType() == 3) { // 전송결과
			_queryUpdateResult = UtilDelegator.convertString(
                    queryUpdateResult, entrys);
			infoUpdateResult = DeligatePreparedStatementInfo
					.getInstance(_queryUpdateResult);
			psUpdateResult = DeligatePreparedStatementInfo.getStatement(conn,
					infoUpdateResult);
		}
		if (struct.getType() == 1) { // 개별 메시지 ACK 로그
			_queryMsgUpdateLog = UtilDelegator.convertString(queryMsgUpdateLog,
					entrys);
			infoMsgUpdateLog = DeligatePreparedStatementInfo
					.getInstance(_queryMsgUpdateLog);
			psMsgUpdateLog = DeligatePreparedStatementInfo.getStatement(conn,
					infoMsgUpdateLog);
		}

		if (struct.getType() == 4) { // 전송시작 로그
			_queryTranUpdateStart = UtilDelegator.convertString(
					queryTranUpdateStart, entrys);
			infoTranUpdateStart = DeligatePreparedStatementInfo
					.getInstance(_queryTranUpdateStart);
			psTranUpdateStart = DeligatePreparedStatementInfo.getStatement(
					conn, infoTranUpdateStart);
		}
		initFlag = true;
	}

	/**
	 * Clears initFlag first, so the next initStatement rebuilds even if a close fails. Each close
	 * failure is only logged, and the field is set to null either way.
	 */
	private final void releaseStatement() {
		initFlag = false;
		if (psUpdateLog != null) {
			try {
				psUpdateLog.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psUpdateLog = null;
		}

		if (psUpdateResult != null) {
			try {
				psUpdateResult.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psUpdateResult = null;
		}

		if (psMsgUpdateLog != null) {
			try {
				psMsgUpdateLog.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psMsgUpdateLog = null;
		}

		if (psTranUpdateStart != null) {
			try {
				psTranUpdateStart.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psTranUpdateStart = null;
		}
	}

	/**
	 * Connects once, then loops until an error escapes innerProcess, which closes the connection
	 * and ends the task.
	 */
	@Override
	public void processMain() throws Throwable {		
		logger.info("task.processMain.Start");				
		MMSReportBuffer report = BufferManager.getInstance().getMmsReportBuffer();			
		connect(db_driver, db_url, db_id, db_pass);
		while (true) {
			try {
				// The timer is committed only when at least one record was applied in this pass.
				if (innerProcess(report) > 0)
					getTimer().commit(System.currentTimeMillis());
			} catch (Throwable thw) {
				logger.error("task.processMain.unknown.error", thw);
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
				}
				return;
			}
			// Blocks for up to emptyBufferWait until something is pushed, instead of spinning over
			// an empty buffer.
			if (report.isEmpty()) {
				report.waitOnPush(emptyBufferWait);
			}
		}
	}
	
	/**
	 * Events arriving through the broker go straight to processLog. Any throwable, including a
	 * failed reconnect, is discarded here, so the broker never sees it.
	 */
	private final BroadcastEventListener<MMSReportStruct> listener = new BroadcastEventListenerAdapter<MMSReportStruct>(MMSReportStruct.class) {		
		protected void fire(MMSReportStruct event) {						
			try {				 				
				processLog(event); 								
			} catch (Throwable e) { 
			}
		};
	};

	/**
	 * Synchronized because the worker loop and the listener both call it, and they share the
	 * statement fields and conn. Every normal exit returns true; failures surface as thrown
	 * exceptions.
	 */
	private final synchronized boolean processLog(MMSReportStruct struct)
			throws Throwable {	
		ISelector selector = null;
		try {
			selector = struct.getSelector();
			String reportDate_ = selector.getParameter("TRAN_REPORTDATE");
			String msgKey = selector.getParameter("TRAN_PR");
			String result = selector.getParameter("TRAN_RSLT");						
			String telco = selector.getParameter("TRAN_END_TELCO");
			String reportDate = reportDate_;
			String tranStatus = selector.getParameter("TRAN_STATUS");
			int affect = 0;

			// Called on every record: the finally block below closes the statement after each
			// update.
			initStatement(struct);
			switch (struct.getType()) {

			case 4: /* 전송시작 로그 */
				if (DEBUG)
					CommonLogGW.debug("update tran start log >> "
							+ selector.toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(
						infoTranUpdateStart, psTranUpdateStart, selector);
				logger.debug(resource.getBundle("update.group.start.log",
						String.valueOf(affect), msgKey, result));
				// A send-start update warns only when no row changed. The ACK case below also
				// warns on extra rows, for example 2 affected rows.
				if (affect == 0) {
					logger.warn(resource.getBundle(
							"update.group.start.log.affect.none",
							String.valueOf(affect), msgKey));
				}
				break;

			case 1: /* 개별 메시지 ACK 로그 */
				if (DEBUG)
					CommonLogGW.debug("update grp log >> " + selector.toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(
						infoMsgUpdateLog, psMsgUpdateLog, selector);

				logger.debug(resource.getBundle("update.msg.log",
						String.valueOf(affect), msgKey, result));
				if (affect != 1) {
					logger.warn(resource.getBundle(
							"update.msg.log.affect.none",
							String.valueOf(affect), msgKey));
				}
				break;

			case 3: /* 전송결과 */
				if (DEBUG)
					CommonLogGW.debug("update tran result >> "
							+ selector.toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(
						infoUpdateResult, psUpdateResult, selector);
				
				// Exactly one updated row counts as success; 0 or 2 rows are logged as errors, but
				// the record is not retried.
				if (affect == 1) {
					logger.debug(resource.getBundle("update.msg.report", msgKey,
                            tranStatus, result, telco, reportDate));
				} else
					logger.error(resource.getBundle(
							"update.msg.report.affect.none",
							String.valueOf(affect), msgKey));
				break;
			// An unknown type is thrown, caught by the Throwable handler below, logged and
			// rethrown after the 3-second sleep.
			default:
				throw new MelrebexException(resource.getBundle(
						"unknown.mms.log.type", String.valueOf(struct.getType())));
			}
		} catch (SQLException sqe) {
			logger.error("SQLException ex : " + sqe.getMessage()
					+ ", ErrorCode : " + sqe.getErrorCode());		
			// Only filter result 0 triggers recovery. Any other result skips the push-back, so the
			// record is dropped after the sleep.
			switch (filter.analize(sqe)) { // 더이상 sql 수행을 하면 안됨.
			case 0: {
				// The record goes back into the buffer before reconnecting, so a later pass
				// retries it on the new connection.
				BufferManager.getInstance().getMmsReportBuffer().pushBack(struct);
				try {				
					if (conn != null) {
						logger.info("SQLException dbReconnect conn.close()");
						conn.close();
					}
				} catch (Exception e) {
				}
				conn = null;
				try {
					 					
					logger.info("SQLException dbReconnect connect()");
					connect(db_driver, db_url, db_id, db_pass);
				} catch (Throwable thw) {
					logger.error("SQLException dbReconnect connect() ex : ",
							thw);
					// A failed reconnect leaves the catch block and is not caught by the Throwable
					// handler. The finally block still releases resources, and the error ends
					// processMain.
					throw thw;
				}
				break;
			}
			}
			// Pauses 3 seconds before returning, so repeated SQL failures do not retry in a tight
			// loop.
			sleep();
			return true;
		} catch (Throwable thw) {
			logger.error(resource.getBundle("update.log.error"), thw);
			sleep();
			throw thw;
		} finally {
			// Runs on success and on every error path, closing the prepared statement and the
			// record's selector.
			releaseStatement();
			if (selector != null) {
				selector.close();			
				selector = null;
			}
		}		
		return true;
	}

	/**
	 * Same reconnect steps as processLog uses for filter result 0, but there is no record to push
	 * back. A failed connect is rethrown to innerProcess's caller.
	 */
	private void dbReconnectValidation(SQLException sqe) throws Throwable {
        switch (filter.analize(sqe)) { //더이상 sql 수행을 하면 안됨.
        case 0: {		
	            try {				
	                if (conn != null) {
	                    logger.info("Validation SQLException dbReconnect conn.close()");
	                    conn.close();
	                }
	            } catch (Exception e) {		              
	            }
	            conn = null;
	            try {
	                logger.info("Validation SQLException dbReconnect connect()");		
	                connect(db_driver, db_url, db_id, db_pass);
	            } catch (Throwable thw) {
	                logger.error("Validation SQLException dbReconnect connect() ex : ", thw);
	                throw thw;
	            }
	            break;
	        }
        }
    }
	
	 /**
	  * Fixed 3000 ms pause. An interrupt ends the pause early and is ignored.
	  */
	 private void sleep() {
			try {
				logger.info("SQLException Thread Sleep 3 Second");
				Thread.sleep(3000);
			} catch (Exception e) {}
	  }
	

	/**
	 * Returns the number of records applied, or 0 when the buffer was empty and only the optional
	 * validation ran.
	 */
	private int innerProcess(MMSReportBuffer report) throws Throwable {

		if (report.size() < 1) {
			try {
               
                String validationFlag = MagentConfig.getProperty("mms.logbuffer.validation.query", "false");
                // The property is compared case-insensitively, so "TRUE" also enables the
                // validation query.
                if(validationFlag.toLowerCase().equals("true")) {       
                    infoSelectValidationQry = DeligatePreparedStatementInfo.getInstance(querySelectValidationQry);
                    psSelectValidationQry = DeligatePreparedStatementInfo.getStatement(conn, infoSelectValidationQry);
                    // The query is run only to exercise the connection; its result set is never
                    // read.
                    psSelectValidationQry.executeQuery(querySelectValidationQry);
                    psSelectValidationQry.close();
                    psSelectValidationQry = null;
                }
                logger.debug(resource.getBundle("report.buffer.empty.skip"));
			} catch (SQLException sqe) {
                logger.error("Validation SQLException ex : " + sqe.getMessage() + ", ErrorCode : " + sqe.getErrorCode());
                dbReconnectValidation(sqe);
                sleep();
            } catch (Throwable thw) {
                 logger.error("validationQry init error", thw);                
            }		    
            return 0;
		}
		try {
			logger.debug(resource.getBundle("buffer.patch.start"));
			MMSReportStruct struct = null;
			int count = 0;
			// Each pop waits up to 10000 ms. The batch ends when pop returns null, so three queued
			// records followed by a 10-second quiet spell yield a count of 3.
			while ((struct = report.pop(10000L)) != null) {
				if (!processLog(struct)) {
					return count;
				}
				count++;
			}
			if (count > 0) {
				logger.debug(resource.getBundle("buffer.patch.complete",
						String.valueOf(count)));
				return count;
			} else {
				logger.debug(resource.getBundle("buffer.patch.complete",
						String.valueOf(count)));
				return count;
			}
		} catch (Throwable thw) {
			throw thw;
		}
	}

	/**
	 * Loads the four query texts from the SQL resource and registers the listener. After this,
	 * broadcast events can reach processLog independently of processMain.
	 */
	@ValidationMethod
	private final void validate_MmsLogBufferMonitorTask() {		
		queryMsgUpdateLog = sql.getSql("mms-query-msg-log");
		queryUpdateResult = sql.getSql("mms-query-update-result");
		queryTranUpdateStart = sql.getSql("mms-query-msg-start-log");
		querySelectValidationQry =  sql.getSql("mms-query-select-validationQuery");
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}

	/**
	 * Key resolved through ResourceTableManager into the table name that replaces #CONTENT_TABLE#.
	 */
	@MemberField(elementName = "resource-content-id", nullable = false)
	String resourceContentKey = null;

	/**
	 * Key resolved through ResourceTableManager into the table name that replaces #MSG_TABLE#.
	 */
	@MemberField(elementName = "resource-msg-id", nullable = false)
	String resourceMsgKey = null;

	/**
	 * Driver, URL, id and password are passed to connect at start-up and on every reconnect.
	 */
	@MemberField(elementName = "resource-driver", nullable = false)
	String db_driver = null;

	@MemberField(elementName = "resource-url", nullable = false)
	String db_url = null;

	@MemberField(elementName = "resource-id", nullable = false)
	String db_id = null;

	@MemberField(elementName = "resource-pass", nullable = false)
	String db_pass = null;	
}
