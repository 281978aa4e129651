/*
 * Applies SMS delivery reports to a database log table. Reports arrive two ways: a broadcast
 * listener that writes each one as it arrives, and processMain, which drains the shared SMS report
 * buffer. Both paths run initStatement, updateLog and releaseStatement while holding this task's
 * monitor, so they share one connection, the two statements and initFlag. The validation method
 * must run first to load both query templates and register the listener. processMain then connects
 * and loops without end. A failed update puts the report back into the buffer and reopens the
 * connection.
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
	private static final Logger logger = Logger.getLogger("sms_report");

	/**
	 * resource. 사용될 로그 테이블의 명을 입력한다.
	 */
	private final Map.Entry<String,String> entry = new Map.Entry<String,String>() {
		// Holds the table name that initStatement sets before each rebuild. initStatement passes
		// this entry, whose key is the fixed table-name token, to UtilDelegator.convertString for
		// both query templates.
		String value = null;
		@Override
		public String getKey() {
			return "#TABLE_NAME#";
		}
		@Override
		public String getValue() {
			return value;
		}
		@Override
		public String setValue(String _value) {
			String old = value;
			value = _value;
			return old;
		}

	};

	//로그업데이트 쿼리에 사용되는 PreparedStatement
	DeligatePreparedStatementInfo infoUpdateLog;
	/**
	 * Built from infoUpdateLog on the current conn. It is null after releaseStatement and rebuilt
	 * by the next initStatement.
	 */
	Statement psUpdateLog = null;
	//결과업데이트 쿼리에 사용되는 PreparedStatement
	DeligatePreparedStatementInfo infoUpdateResult;
	Statement psUpdateResult = null;

	//로그업데이트 쿼리
	protected String queryUpdateLog = null;
	//결과업데이트 쿼리
	protected String queryUpdateResult = null;

	/**
	 * True only from the end of a successful initStatement until the next releaseStatement, so
	 * repeated initStatement calls inside a batch reuse the statements.
	 */
	boolean initFlag = false;

	/**
	 * 리스너 생성
	 */
	private final BroadcastEventListener<SMSReportStruct> listener=new BroadcastEventListenerAdapter<SMSReportStruct>(SMSReportStruct.class) {
		@Override
		protected void fire(SMSReportStruct event) {
			// On the listener path, each broadcast report is written at once, on the broker's
			// calling thread.
			_updateLog(event);
		}
	};


	/**
	 * 리스너로 받은 리포트로 로그를 업데이트 한다.
	 */
	private final synchronized boolean _updateLog(SMSReportStruct struct) {
		// Any Throwable, including a failure to build statements, is logged and turned into false.
		// The finally block releases the statements, so the next caller rebuilds them.
		try {
			initStatement();
			return updateLog(struct);
		} catch (Throwable thw) {
			logger.error("sms report update error", thw);
			return false;
		} finally {
			releaseStatement();
		}
	}
	private final boolean updateLog(SMSReportStruct struct) {

		ISelector selector = null;
		try {
			selector = struct.getSelector();
			// MSSQLServer 수신날짜가 YYYYMMDDhh24miss 형태로 들어오므로 변경작업
			String reportDate_ = selector.getParameter("TRAN_REPORTDATE");
			String rstlDate_ = selector.getParameter("TRAN_RSLTDATE");
			// Only the SQL Server driver gets this conversion. A 14-character value YYYYMMDDhhmmss
			// becomes YYYY-MM-DD hh:mm:ss, and a null value or one of any other length is left
			// unchanged.
			if (db_driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
				if (reportDate_ != null && reportDate_.length() == 14) {
					reportDate_ = new StringBuilder().append(reportDate_.substring(0, 4)).append("-").append(reportDate_.substring(4, 6)).append("-").append(reportDate_.substring(6, 8)).append(" ").append(reportDate_.substring(8, 10)).append(":").append(reportDate_.substring(10, 12)).append(":").append(reportDate_.substring(12, 14)).toString();
					selector.setParameter("TRAN_REPORTDATE", reportDate_);
				}
				if (rstlDate_ != null && rstlDate_.length() == 14) {
					rstlDate_ = new StringBuilder().append(rstlDate_.substring(0, 4)).append("-").append(rstlDate_.substring(4, 6)).append("-").append(rstlDate_.substring(6, 8)).append(" ").append(rstlDate_.substring(8, 10)).append(":").append(rstlDate_.substring(10, 12)).append(":").append(rstlDate_.substring(12, 14)).toString();
					selector.setParameter("TRAN_RSLTDATE", rstlDate_);
				}
			} // 디비드라이버 종류에 따라 구분해준다.

			int affect = 0;
			// isLog picks the log-update statement, and any other report goes to the result-update
			// statement. The same selector supplies the parameters in both cases.
			if (struct.isLog()) {
				logger.info(new StringBuilder().append("update log >> ").append(struct.toString()).toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(infoUpdateLog, psUpdateLog, selector);
			} else {
				logger.info(new StringBuilder().append("update result >> ").append(struct.toString()).toString());
				affect = DeligatePreparedStatementInfo.executeUpdate(infoUpdateResult, psUpdateResult, selector);
			}
			// Exactly one row is expected. If 0 or several rows are affected, an error is logged,
			// but the method still returns true and the report is not put back.
			if (affect == 1) {
				String tranPr = selector.getParameter("TRAN_PR");
				String tranStatus = selector.getParameter("TRAN_STATUS");
				String tranResult = selector.getParameter("TRAN_RSLT");
				String tranTelco = selector.getParameter("TRAN_END_TELCO");
				String tranTime = selector.getParameter("TRAN_REPORTDATE");
				logger.debug(resource.getBundle("log.update.one.record.correctly", tranPr, tranStatus, tranResult, tranTelco, tranTime));
			} else {
				String tranPr = selector.getParameter("TRAN_PR");
				String tranStatus = selector.getParameter("TRAN_STATUS");
				String tranResult = selector.getParameter("TRAN_RSLT");
				String tranTelco = selector.getParameter("TRAN_END_TELCO");
				String tranTime = selector.getParameter("TRAN_REPORTDATE");
				logger.error(resource.getBundle("log.update.affect.none", String.valueOf(affect), tranPr, tranStatus, tranResult, tranTelco, tranTime));
			}

		} catch (Throwable thw) {
			//에러나면 다시 끼워 넣는다.
			BufferManager.getInstance().getSmsReportBuffer().pushBack(struct);
			logger.error(resource.getBundle("release.resource.error"), thw);
			// The connection is replaced. Returning false ends the current innerProcess batch,
			// whose finally releases the statements still tied to the closed connection.
			try{
				conn.close();
				connect(db_driver, db_url, db_id, db_pass);
			} catch (Exception e) {
				logger.error(resource.getBundle("release.resource.error"), e);
			}
			return false;
		} finally {
			// The selector is closed on success and on failure, after its parameters have been
			// read for logging.
			ObjectFinalizer.close(selector);
		}
		return true;
	}


	/**
	 * Rebuilds both statements only when initFlag is false. The table name is looked up again for
	 * each rebuild. If a build step throws, initFlag stays false and the next call starts over.
	 */
	private final synchronized void initStatement() throws Exception {
		if (initFlag) return;
		//안정성을 위해 기존 Statement를 해제하자
		//===========================================
		releaseStatement();

		String tableName = ResourceTableManager.getInstance().getResourceName(resourceKey);
		//로그 업데이트 쿼리를 설정한다.
		//테이블 명을 적용한다.
		entry.setValue(tableName);
		String _queryUpdateLog = UtilDelegator.convertString(queryUpdateLog,entry);
		infoUpdateLog = DeligatePreparedStatementInfo.getInstance(_queryUpdateLog);
		psUpdateLog = DeligatePreparedStatementInfo.getStatement(conn,infoUpdateLog);

		String _queryUpdateResult = UtilDelegator.convertString(queryUpdateResult,entry);
		infoUpdateResult = DeligatePreparedStatementInfo.getInstance(_queryUpdateResult);
		psUpdateResult = DeligatePreparedStatementInfo.getStatement(conn,infoUpdateResult);
		initFlag = true;

		return;
	}
	private final void releaseStatement() {
		// The flag is cleared before closing, so a later initStatement always rebuilds, even if a
		// close throws here.
		initFlag = false;

		if (DebugEchoEvent.isEnable()) {
			logger.debug(resource.getBundle("task.release.statement"));
		}
		if ((psUpdateLog)!=null) {
			try{psUpdateLog.close();}catch(Throwable thw){
				logger.error(resource.getBundle("release.resource.error"), thw);
			}psUpdateLog=null;
		}
		if ((psUpdateResult)!=null) {
			try{psUpdateResult.close();}catch(Throwable thw){
				logger.error(resource.getBundle("release.resource.error"), thw);
			}psUpdateResult=null;
		}
	}


	@Override
	public void processMain() throws Throwable {
		SMSReportBuffer report = BufferManager.getInstance().getSmsReportBuffer();
		// Connects once before looping. Later reconnects happen only after errors.
		connect(db_driver, db_url, db_id, db_pass);
		while (true) {
			try{
				int updated_cnt =	innerProcess(report);
				// The timer is committed only when at least one report was written in this pass.
				if (updated_cnt > 0) {
					//로그를 업데이트 했으므로 타이머 처리를 하자.
					getTimer().commit(System.currentTimeMillis());
				}
			} catch(SQLException sqe) {
				logger.error(resource.getBundle("task.inner.process.error"),sqe);
				// Result 3 forces the table name to be read again. Any other result reopens the
				// connection while holding the monitor, so a listener update cannot use the
				// connection while it is being swapped.
				switch(filter.analize(sqe)) {
				case 3:
					//테이블명을 다시 읽어 온다.
					ResourceTableManager.getInstance().getResourceName(resourceKey,true);
					break;

				default:
					synchronized (this) {
						conn.close();
						connect(db_driver, db_url, db_id, db_pass);
					}
					break;
				}
			} catch(Throwable thw) {
				logger.error(resource.getBundle("task.inner.process.error"),thw);
			}
			//큐에 대기중이 아닐때만, 잠시 쉬어 준다.
			if (report.isEmpty()) report.waitOnPush(emptyBufferWait);
		}
	}


	/**
	 * 버퍼에 쌓아 놓은 객체를 패치한다.
	 * @throws Throwable
	 */
	private int innerProcess(SMSReportBuffer report) throws Throwable {
		// An empty buffer returns 0 without building statements.
		if ((report).size()==0) {
			if (DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("logbuffer.empty.skip"));
			return 0;
		}
		if (DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("process.execute.start",getDesc()));
		try {
			initStatement();
			SMSReportStruct struct = null;
			int count = 0;
			// Each pop call is given 10000L. The batch ends when pop returns null.
			while((struct = report.pop(10000L)) != null) {
				//데이타 처리 사이에 약간의 텀을 두자
				Thread.sleep(20);
				// The monitor is taken once per record, so listener events can run between
				// records. Because _updateLog releases the statements when it finishes,
				// initStatement rebuilds them here after such an event.
				synchronized (this) {
					initStatement();
					if (!updateLog(struct)) {
						// The first failure ends the batch with the count so far. The failed
						// report has already been pushed back.
						return count;
					}
				}
				count++;
			}
			if (count > 0) {
				logger.debug(resource.getBundle("buffer.patch.complete", String.valueOf(count)));
			} else {
				if (DebugEchoEvent.isEnable()) {
					logger.debug(resource.getBundle("buffer.patch.complete", String.valueOf(count)));
				}
			}
			return count;
		} catch (Throwable thw) {
			throw thw;
		} finally {
			// Statements are released after every batch, whether it ends normally, early or by
			// exception.
			synchronized (this) {
				releaseStatement();
			}
		}
	}

	@ValidationMethod
	private final void validate_SmsSourceTableScanTask() {
		// Loads both update query templates, which still contain the table-name token. It then
		// caches the table name and registers the listener, so listener updates can start once
		// validation has run.
		queryUpdateLog = sql.getSql("sms-query-update-log");
		queryUpdateResult = sql.getSql("sms-query-update-result");
		//로그 업데이트 쿼리에 사용될 테이블명을 확보하자
		ResourceTableManager.getInstance().getResourceName(resourceKey);
		//리스너를 등록한다.
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}

	/**
	 * Key used to look up the target table name in ResourceTableManager.
	 */
	@MemberField(elementName="resource-target-id",nullable=false)
	String resourceKey = null;

	@MemberField(elementName="resource-driver", nullable=false)
	String db_driver = null;

	@MemberField(elementName="resource-url", nullable=false)
	String db_url = null;

	@MemberField(elementName="resource-id", nullable=false)
	String db_id = null;

	@MemberField(elementName="resource-pass", nullable=false)
	String db_pass = null;

	private static final boolean DEBUG = true;
}
