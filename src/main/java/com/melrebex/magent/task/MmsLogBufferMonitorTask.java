/*
 * Drains MMS report records from a shared in-memory buffer and writes each one to a database
 * through statements built from configured SQL templates. processMain connects once and loops:
 * innerProcess pops records and hands each to processLog, which builds only the statements that
 * record's type needs, runs them, and releases them again in its finally block. Records can also
 * arrive through a broadcast listener registered in the validation method, and processLog is
 * synchronized so both paths can share the one connection and the statement fields. SQL errors are
 * classified by filter, which decides whether the record is put back into the buffer and the
 * connection rebuilt.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.broker.util.jdbc.DeligatePreparedStatementInfo;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UtilDelegator;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.config.ResourceTableManager;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSReportStruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * conn, connect, filter, sql, getTimer and emptyBufferWait are not declared here and are inherited
 * from AbstractDbTask_Direct or its ancestors.
 */
public class MmsLogBufferMonitorTask extends AbstractDbTask_Direct {

	private static final MessageResource resource = MessageResource
			.getResource(MmsLogBufferMonitorTask.class);
	private static final Logger logger = Logger.getLogger("mms_report");
	private static final Logger common = Logger.getLogger("common");

	/**
	 * Because this is true, the resource-bundle lookups inside the DEBUG blocks always run, even
	 * when the logger's debug level is off.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Each entry pairs a placeholder key with a table name; initStatement sets contentEntry and
	 * msgEntry before any template is converted.
	 */
	private final MappingEntry tranEntry = new MappingEntry(
			"#TRAN_TABLE#");
	private final MappingEntry contentEntry = new MappingEntry(
			"#CONTENT_TABLE#");
	private final MappingEntry msgEntry = new MappingEntry("#MSG_TABLE#");
	/**
	 * Passed whole to UtilDelegator.convertString so that one call replaces every placeholder in a
	 * template.
	 */
	private final Map.Entry<String, String>[] entrys = new Map.Entry[] {
			tranEntry, contentEntry, msgEntry };

	/**
	 * Each info object holds parsed SQL, and its paired Statement is created from conn; outside a
	 * processLog call these fields are null again, because processLog always releases them in its
	 * finally block.
	 */
	DeligatePreparedStatementInfo infoTranUpdateStart = null;
	Statement psTranUpdateStart = null;

	DeligatePreparedStatementInfo infoMsgUpdateLog = null;
	Statement psMsgUpdateLog = null;

	DeligatePreparedStatementInfo infoUpdateRetryMms = null;
	Statement psUpdateRetryMms = null;

	DeligatePreparedStatementInfo infoSelectMsgType = null;
	Statement psSelectMsgType = null;

	DeligatePreparedStatementInfo infoInsertSms = null;
	DeligatePreparedStatementInfo infoInsertMms = null;
	DeligatePreparedStatementInfo infoInsertMmsContents = null;
	Statement psInsertMms = null;
	Statement psInsertMmsContents = null;
	Statement psInsertSms = null;

	DeligatePreparedStatementInfo infoUpdateLog = null;
	Statement psUpdateLog = null;

	DeligatePreparedStatementInfo infoUpdateResult = null;
	Statement psUpdateResult = null;

	DeligatePreparedStatementInfo infoSelectValidationQry = null;
	Statement psSelectValidationQry = null;

	/**
	 * Filled from the sql configuration by the validation method; the texts still contain the
	 * #...# placeholders until initStatement converts them.
	 */
	protected String queryMsgUpdateLog = null;
	protected String queryTranUpdateStart = null;

	protected String queryTranUpdateRetryMms = null;
	protected String queryTranInsertMms = null;
	protected String queryTranInsertMmsContents = null;
	protected String queryTranSelectMsgType = null;
	protected String queryTranInsertSms = null;

	protected String querySelectValidationQry = null;

	protected String queryUpdateResult = null;
	/**
	 * Keys looked up in ResourceTableManager to get the real content and message table names on
	 * every initStatement call.
	 */
	@MemberField(elementName = "resource-content-id", nullable = false)
	String resourceContentKey = null;
	@MemberField(elementName = "resource-msg-id", nullable = false)
	String resourceMsgKey = null;

	final MapDelegateSelector selector = MapDelegateSelector.getInstance(null);
	/**
	 * Set only after every statement for the current record has been built; releaseStatement
	 * clears it, and since processLog releases after each record, statements are rebuilt for every
	 * record.
	 */
	boolean initFlag = false;

	/**
	 * Builds only the statements the record type uses: six for type 3, one for type 1 and one for
	 * type 4; any other type builds none and is rejected later by processLog's default case.
	 */
	private final void initStatement(MMSReportStruct struct) throws Exception {
		if (initFlag) {
			return;
		}
		// Closes anything left from an earlier record first; if a later getStatement call throws,
		// initFlag stays false and processLog's finally closes the statements already created.
		releaseStatement();
		String tableContentName = ResourceTableManager.getInstance()
				.getResourceName(resourceContentKey);
		contentEntry.setValue(tableContentName);
		String tableMsgName = ResourceTableManager.getInstance()
				.getResourceName(resourceMsgKey);
		msgEntry.setValue(tableMsgName);
		// Result reports need the result update plus the type lookup and the SMS and MMS inserts
		// used for resending by another channel.
		if (struct.getType() == 3) {
			String _queryUpdateResult = UtilDelegator.convertString(
					queryUpdateResult, entrys);
			this.infoUpdateResult = DeligatePreparedStatementInfo
					.getInstance(_queryUpdateResult);
			this.psUpdateResult = DeligatePreparedStatementInfo.getStatement(
					conn, infoUpdateResult);

			String _queryUpdateRetryMms = UtilDelegator.convertString(
					queryTranUpdateRetryMms, entrys);
			this.infoUpdateRetryMms = DeligatePreparedStatementInfo
					.getInstance(_queryUpdateRetryMms);
			this.psUpdateRetryMms = DeligatePreparedStatementInfo.getStatement(
					conn, infoUpdateRetryMms);

			String _querySelectMsgType = UtilDelegator.convertString(
					queryTranSelectMsgType, entrys);
			this.infoSelectMsgType = DeligatePreparedStatementInfo
					.getInstance(_querySelectMsgType);
			this.psSelectMsgType = DeligatePreparedStatementInfo.getStatement(
					conn, infoSelectMsgType);

			String _queryInsertSms = UtilDelegator.convertString(
					queryTranInsertSms, entrys);
			this.infoInsertSms = DeligatePreparedStatementInfo
					.getInstance(_queryInsertSms);
			this.psInsertSms = DeligatePreparedStatementInfo.getStatement(conn,
					infoInsertSms);

			String _queryInsertMms = UtilDelegator.convertString(
					queryTranInsertMms, entrys);
			this.infoInsertMms = DeligatePreparedStatementInfo
					.getInstance(_queryInsertMms);
			this.psInsertMms = DeligatePreparedStatementInfo.getStatement(conn,
					infoInsertMms);

			String _queryInsertMmsContents = UtilDelegator.convertString(
					queryTranInsertMmsContents, entrys);
			this.infoInsertMmsContents = DeligatePreparedStatementInfo
					.getInstance(_queryInsertMmsContents);
			this.psInsertMmsContents = DeligatePreparedStatementInfo
					.getStatement(conn, infoInsertMmsContents);
		}
		if (struct.getType() == 1) {
			String _queryMsgUpdateLog = UtilDelegator.convertString(
					queryMsgUpdateLog, entrys);
			this.infoMsgUpdateLog = DeligatePreparedStatementInfo
					.getInstance(_queryMsgUpdateLog);
			this.psMsgUpdateLog = DeligatePreparedStatementInfo.getStatement(
					conn, infoMsgUpdateLog);
		}

		if (struct.getType() == 4) {
			String _queryTranUpdateStart = UtilDelegator.convertString(
					queryTranUpdateStart, entrys);
			this.infoTranUpdateStart = DeligatePreparedStatementInfo
					.getInstance(_queryTranUpdateStart);
			this.psTranUpdateStart = DeligatePreparedStatementInfo.getStatement(
					conn, infoTranUpdateStart);
		}

		initFlag = true;
	}

	/**
	 * Closes each statement on its own, logging and swallowing any failure so one bad close cannot
	 * keep the rest open, then nulls the field so a second call does nothing; the validation
	 * statement is managed by innerProcess instead.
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
		if (psUpdateRetryMms != null) {
			try {
				psUpdateRetryMms.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psUpdateRetryMms = null;
		}
		if (psSelectMsgType != null) {			
			try {
				psSelectMsgType.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psSelectMsgType = null;
		}
		if (psInsertSms != null) {			
			try {
				psInsertSms.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psInsertSms = null;
		}
		if (psInsertMms != null) {			
			try {
				psInsertMms.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psInsertMms = null;
		}
		if (psInsertMmsContents != null) {			
			try {
				psInsertMmsContents.close();
			} catch (Throwable thw) {
				logger.error("release.db.resource.error", thw);
			}
			psInsertMmsContents = null;
		}
	}

	/**
	 * The loop ends only when innerProcess throws; the connection is then closed and the method
	 * returns. The timer is committed only after a pass that processed at least one record.
	 */
	@Override
	public void processMain() throws Throwable {

		logger.info("task.processMain.Start");
		final MMSReportBuffer report = BufferManager.getInstance()
				.getMmsReportBuffer();

		connect(db_driver, db_url, db_id, db_pass);

		while (true) {
			try {
				int size = innerProcess(report);
				if (size > 0) {
					getTimer().commit(System.currentTimeMillis());
				}
			} catch (Throwable thw) {
				logger.error("task.processMain.unknown.error", thw);
				try {
					// Close errors are ignored because the task is stopping in any case.
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
				}
				return;
			}

			// After a pass that emptied the buffer, block for up to emptyBufferWait until
			// something is pushed, instead of spinning.
			if (report.isEmpty()) {
				report.waitOnPush(this.emptyBufferWait);
			}
		}
	}

	/**
	 * Events broadcast to this task are processed on the broker's thread; processLog has already
	 * logged any failure, so the throwable is dropped here and the broker is not disturbed.
	 */
	private final BroadcastEventListener<MMSReportStruct> listener = new BroadcastEventListenerAdapter<MMSReportStruct>(
			MMSReportStruct.class) {

		@Override
		protected void fire(MMSReportStruct event) {
			try {
				processLog(event);
			} catch (Throwable e) {
			}
		}
	};

	/**
	 * Returns true on every path that does not throw, including a handled SQLException.
	 * Synchronized because the listener thread and the main loop both call it.
	 */
	private final synchronized boolean processLog(MMSReportStruct struct)
			throws Throwable {

		ISelector selector = null;
		ISelector selectorMsgSize = null;
		try {
			selector = struct.getSelector();
			String reportDate_ = selector.getParameter("TRAN_REPORTDATE");

			//SQLSERVER의 경우 데이터 포멧에 맞도록 변경
			if (this.db_driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver") 
					&& reportDate_ != null
					&& reportDate_.length() == 14) {
				// A 14-character value of the form YYYYMMDDhhmmss becomes YYYY-MM-DD hh:mm:ss; it
				// is written to the TRAN_SENDDATE parameter, and the local reportDate used for
				// logging keeps the reformatted text.
				reportDate_ = reportDate_.substring(0, 4) + "-" + reportDate_.substring(4, 6) + "-" + reportDate_.substring(6, 8) +
				              " " + reportDate_.substring(8, 10) + ":" + reportDate_.substring(10, 12) + ":" + reportDate_.substring(12, 14);
				selector.setParameter("TRAN_SENDDATE", reportDate_);
			}

			String msgKey = selector.getParameter("TRAN_PR");
			String result = selector.getParameter("TRAN_RSLT");

			String telco = selector.getParameter("TRAN_END_TELCO");
			String reportDate = reportDate_;
			String tranStatus = selector.getParameter("TRAN_STATUS");

			int affect = 0;
			ResultSet rs = null;
			// Called before the switch so that even an unknown type passes through initialisation
			// and then reaches the default case.
			initStatement(struct);
			switch (struct.getType()) {
			case 1:
				CommonLogGW.debug(
						"update grp log >> " + selector.toString());

				affect = DeligatePreparedStatementInfo.executeUpdate(
						infoMsgUpdateLog, psMsgUpdateLog, selector);
				if (DEBUG) {
					logger.debug(resource.getBundle("update.msg.log", String
							.valueOf(affect), msgKey, result));
				}
				// Warns on zero rows and also on more than one row.
				if (affect != 1) {
					logger.warn(resource.getBundle(
							"update.msg.log.affect.none",
							String.valueOf(affect), msgKey));
				}
				break;
			case 3:
				// Defaults to no resend, so if the lookup throws before the assignment, no SMS or
				// LMS insert is attempted.
				String tran_replace_type = "N";
				try {
					// 재전송 조건 1-1. 메시지 결과 확인 전 메시지 타입 확인.
					rs = DeligatePreparedStatementInfo.executeQuery(
							infoSelectMsgType, psSelectMsgType, selector);
					// The result of next() is not checked; with no matching row, getString throws
					// SQLException, which the inner catch handles like any other lookup failure.
					rs.next();
					tran_replace_type = rs.getString(1);

					logger.debug("replaceType:" + tran_replace_type);
					rs.close();

					if (!(tran_replace_type == null || tran_replace_type
							.equals("N"))) {
						// 재전송 조건 1-2. 메시지 결과 확인.
						String no_replace_code = MagentConfig
								.getProperty("no_replace_code");
						// Substring match against the configured code list: if the result text
						// appears anywhere in the list, the message is not resent. A null result
						// or a missing property ends up in the generic Exception catch below.
						if (no_replace_code.indexOf(result) == -1) {
							// 재전송 조건 2-1. LMS 여부 확인(N:대체발신하지 않음, S:SMS 대체발신, L:LMS 대체
							// 발신)
							if (tran_replace_type.equals("S")) {
								affect = DeligatePreparedStatementInfo
										.executeUpdate(infoInsertSms,
												psInsertSms, selector);
								if (affect == 1) {
									logger.debug(resource.getBundle(
											"update.retry.sms", msgKey, "1"));
								} else {
									// error 로그
									logger
											.error(resource
													.getBundle(
															"update.retry.sms.fail",
															String
																	.valueOf(affect),
															msgKey));
								}
							} else if (tran_replace_type.equals("L")) {
								affect = DeligatePreparedStatementInfo
										.executeUpdate(infoInsertMms,
												psInsertMms, selector);
								if (affect == 1) {
									logger.debug(resource.getBundle(
											"insert.lms", msgKey, "1"));
								} else {
									// error 로그
									logger.error(resource.getBundle(
											"insert.lms.fail",
											String.valueOf(affect), msgKey));
								}
							}
						}
					}
				} catch (SQLException sqe) {
					logger
							.error(
									"SQLException ex : " + sqe.getMessage()
											+ ", ErrorCode : "
											+ sqe.getErrorCode());
					// Both inner catches mark TRAN_STATUS as 9 on the selector, so the result
					// update below records the failure; a fallback error therefore never reaches
					// the outer SQLException handler and never triggers a reconnect.
					selector.setParameter("TRAN_STATUS", "9");
				} catch (Exception ex) {
					logger.error("SQLException ReTransmit ex : ", ex);
					selector.setParameter("TRAN_STATUS", "9");
				}

				// Runs whether or not the resend step succeeded or failed.
				CommonLogGW.debug(
						"update tran result >> " + selector.toString());
				// 성공, 실패 그룹 로그 업데이트
				affect = DeligatePreparedStatementInfo.executeUpdate(
						this.infoUpdateResult, psUpdateResult, selector);
				//affect가 1보다 커서는 안됨...이런경우 TRAN_PR문제 있을 가능성...
				if (affect == 1) {
					if (DEBUG) {
						logger.debug(resource.getBundle("update.msg.report",
								msgKey, tranStatus, result, telco, reportDate));
					}
				} else {
					logger.error(resource.getBundle("update.msg.report.affect.none", String.valueOf(affect),
							msgKey));
				}
				break;
			case 4:
				CommonLogGW.debug(
						"update tran start log >> " + selector.toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(
						this.infoTranUpdateStart, psTranUpdateStart, selector);
				if (DEBUG) {
					logger.debug(resource.getBundle("update.group.start.log", String
							.valueOf(affect), msgKey, result));
				}
				// Unlike type 1, only zero rows is reported; more than one row passes silently.
				if (affect == 0) {
					logger.warn(resource.getBundle("update.group.start.log.affect.none", String.valueOf(affect),
							msgKey));
				}
				break;
			default:
				// Caught by the Throwable handler below, which logs it, sleeps and rethrows; on
				// the main path this ends processMain, while on the listener path it is swallowed.
				throw new MelrebexException(resource.getBundle(
						"unknown.mms.log.type", String
								.valueOf(struct.getType())));
			}
		} catch (SQLException sqe) {
			// dbReconnect may requeue the record and rebuild the connection. After the pause, true
			// is returned so innerProcess counts the record and continues. An error thrown by
			// dbReconnect escapes this method, because a catch block's exception is not caught by
			// the sibling handler.
			logger.error("SQLException ex : " + sqe.getMessage()
					+ ", ErrorCode : " + sqe.getErrorCode());
			dbReconnect(sqe, struct);
			sleep();
			return true;
		} catch (Throwable thw) {
			logger.error(resource.getBundle("update.log.error"), thw);
			sleep();
			throw thw;
		} finally {
			// Closes the statements after each record, even on error, and clears initFlag so the
			// next record starts from fresh statements.
			releaseStatement();
		}
		return true;
	}

	/**
	 * When analize returns 0, the record is pushed back into the buffer so it is retried, and the
	 * connection is closed and reopened. A failed connect is rethrown and ends processMain. Any
	 * other result leaves the connection as it is and does not requeue the record.
	 */
	private void dbReconnect(SQLException sqe, MMSReportStruct rStruct)
			throws Throwable {
		switch (filter.analize(sqe)) {
		case 0:
			BufferManager.getInstance().getMmsReportBuffer().pushBack(rStruct);
			try {
				if (conn != null) {
					logger.info("SQLException dbReconnect conn.close()");
					conn.close();
				}
			} catch (Exception ex) {
			}
			conn = null;
			try {
				logger.info("SQLException dbReconnect connect()");
				connect(this.db_driver, this.db_url, this.db_id, this.db_pass);
			} catch (Throwable thw) {
				logger.error("SQLException dbReconnect connect() ex : ", thw);
				throw thw;
			}
			break;
		case 1:
			break;
		}
	}

	/**
	 * Same classification as dbReconnect, but there is no record to requeue because the failure
	 * came from the validation query.
	 */
	private void dbReconnectValidation(SQLException sqe) throws Throwable {
		switch (filter.analize(sqe)) {
		case 0:
			try {
				if (conn != null) {
					logger.info("Validation SQLException dbReconnect conn.close()");
					conn.close();
				}
			} catch (Exception ex) {
			}
			conn = null;
			try {
				logger.info("Validation SQLException dbReconnect connect()");
				connect(this.db_driver, this.db_url, this.db_id, this.db_pass);
			} catch (Throwable thw) {
				logger.error("Validation SQLException dbReconnect connect() ex : ", thw);
				throw thw;
			}
			break;
		case 1:
			break;
		}
	}

	/**
	 * A fixed 3000 ms pause after a database error so that reconnect attempts are spaced out; an
	 * interruption simply ends the pause early.
	 */
	private void sleep() {
		try {
			logger.info("SQLException Thread Sleep 3 Second");
			Thread.sleep(3000);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns how many records were processed in this pass. With an empty buffer it optionally
	 * runs the validation query to exercise the connection, then returns 0.
	 */
	private int innerProcess(MMSReportBuffer report) throws Throwable {
		if (report.size() < 1) {
			// 버퍼에 쌓아놓은 리포트 로그가 없을 때 validation 쿼리를 날린다.
			try {
				// The property must equal "true" ignoring case; any other value, including the
				// default, skips the query.
				String validationFlag = MagentConfig.getProperty("mms.logbuffer.validation.query", "false");
				if (validationFlag.toLowerCase().equals("true")) {
					// A new statement is built for every probe and closed straight away. The raw
					// query text is executed without placeholder conversion.
					infoSelectValidationQry = DeligatePreparedStatementInfo
							.getInstance(querySelectValidationQry);
					psSelectValidationQry = DeligatePreparedStatementInfo
							.getStatement(conn, infoSelectValidationQry);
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
		int count = 0;
		try {
			logger.debug(resource.getBundle("buffer.patch.start"));
			MMSReportStruct struct = null;
			while (true) {
				// Waits up to 10,000 ms for each record, so a pass keeps going as long as records
				// keep arriving within ten seconds of each other.
				struct = report.pop(10 * 1000);
				if (struct == null) {
					if (count > 0) {
						logger.debug(resource.getBundle(
								"buffer.patch.complete", String
										.valueOf(count)));
					} else {
						logger.debug(resource.getBundle(
								"buffer.patch.complete", String
										.valueOf(count)));
					}

					return count;
				}
				// processLog never returns false without throwing, so in practice a pass ends on a
				// timeout or an exception.
				if (processLog(struct)) {
					++count;
				} else {
					return count;
				}
			}
		} catch (Throwable thw) {
			throw thw;
		}
	}

	/**
	 * Runs during configuration validation: it loads each SQL text by its key and registers the
	 * listener, so from then on broadcast events can reach processLog.
	 */
	@ValidationMethod
	private final void validate_MmsLogBufferMonitorTask() {
		queryMsgUpdateLog = sql.getSql("mms-query-msg-log");
		queryUpdateResult = sql.getSql("mms-query-update-result");
		queryTranUpdateStart = sql.getSql("mms-query-msg-start-log");
		queryTranInsertMms = sql.getSql("mms-query-insert-mms");
		queryTranInsertMmsContents = sql.getSql("mms-query-insert-mmscontents");
		queryTranUpdateRetryMms = sql.getSql("mms-query-update-retry-mms");
		queryTranSelectMsgType = sql.getSql("mms-query-select-msgtype");
		queryTranInsertSms = sql.getSql("mms-query-insert-sms");
		querySelectValidationQry = sql.getSql("mms-query-select-validationQuery");

		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}
	
	/**
	 * Connection settings used by processMain and by both reconnect paths; db_driver is also
	 * compared with the SQL Server driver class name to decide whether to reformat the report
	 * date.
	 */
	@MemberField(elementName="resource-driver", nullable=false)
	String db_driver = null;
	@MemberField(elementName="resource-url", nullable=false)
	String db_url = null;
	@MemberField(elementName="resource-id", nullable=false)
	String db_id = null;
	@MemberField(elementName="resource-pass", nullable=false)
	String db_pass = null;
}
