/*
 * Polls a database source table for SMS rows and feeds them into the shared send buffer.
 * initStatement connects and builds one plain statement for the select and three update
 * statements, with "#TABLE_NAME#" replaced by the configured resource table name. initFlag marks
 * them as ready, and releaseStatement closes them and clears the flag so they are rebuilt later.
 * processMain may first run the no-send and out-of-TTL updates. It then loops: it waits while the
 * buffer is full or the timer is suspended, runs a batch, and waits again when the table is empty
 * or an error occurs. A batch selects at most the buffer's free capacity, marks each row, and
 * pushes it only when the mark hit exactly one row.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SelectorWrapper;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.jdbc.DeligatePreparedStatementInfo;
import com.melrebex.broker.util.jdbc.ResultSetTransferTableWrapper;
import com.melrebex.magent.AuthEvent;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.config.ResourceTableManager;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.SMSSendBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
public class SmsSourceTableScanTask extends AbstractDbTask{

	private final static MessageResource resource = MessageResource.getResource(SmsSourceTableScanTask.class);

	private final static Logger logger = Logger.getLogger("sms_send"); //$NON-NLS-1$
	private final static Logger commlog = Logger.getLogger("common"); //$NON-NLS-1$
	
	/**
	 * Returns at once when the statements are ready. Otherwise it releases any leftovers first, so
	 * a half-finished earlier setup is closed before a new connection is made.
	 */
	private final void initStatement() throws Exception {
		
		if(initFlag){
			return;
		}
		releaseStatement();

		if (DebugEchoEvent.isEnable()) commlog.info("this.connect() start");
		
		this.connect();
		
		if (DebugEchoEvent.isEnable()) commlog.info("this.connect() end");
		
		// One lookup per setup; the same table name goes into all four queries.
		String resourceName = ResourceTableManager.getInstance().getResourceName(resourceKey);
		convertTableNameSelectQuery = StringUtils.convertString(querySelectCheckedTarget, "#TABLE_NAME#", resourceName); //$NON-NLS-1$
		
		if (DebugEchoEvent.isEnable()) commlog.info("this.conn.createStatement start");
		
		// Runs the select in processMain(buffer), where the query text is filled from the
		// selector's ${...} placeholders on each call; the updates use prepared statements built
		// from the info objects.
		stmt = conn.createStatement();
		
		if (DebugEchoEvent.isEnable()) commlog.info("this.conn.createStatement end");
		
		String _queryUpdateCheckedTarget = StringUtils.convertString(queryUpdateCheckedTarget, "#TABLE_NAME#", resourceName); //$NON-NLS-1$
		infoUpdateCheckedTarget = DeligatePreparedStatementInfo.getInstance(_queryUpdateCheckedTarget);
		
		if (DebugEchoEvent.isEnable()) commlog.info("_queryUpdateOutOfTTLTarget start");
		
		psUpdateCheckedTarget = DeligatePreparedStatementInfo.getStatement(conn, infoUpdateCheckedTarget);
		
		if (DebugEchoEvent.isEnable()) commlog.info("_queryUpdateOutOfTTLTarget end");
		
		String _queryUpdateCheckedNoSendTarget = StringUtils.convertString(queryUpdateCheckedNoSendTarget, "#TABLE_NAME#", resourceName); //$NON-NLS-1$
		infoUpdateCheckedNoSendTarget = DeligatePreparedStatementInfo.getInstance(_queryUpdateCheckedNoSendTarget);
		psUpdateCheckedNoSendTarget = DeligatePreparedStatementInfo.getStatement(conn, infoUpdateCheckedNoSendTarget);
		
		String _queryUpdateOutOfTTLTarget = StringUtils.convertString(queryUpdateOutOfTTLTarget, "#TABLE_NAME#", resourceName); //$NON-NLS-1$
		infoUpdateOutOfTTLTarget = DeligatePreparedStatementInfo.getInstance(_queryUpdateOutOfTTLTarget);

		if (DebugEchoEvent.isEnable()) commlog.info("psUpdateOutOfTTLTarget start");
		
		psUpdateOutOfTTLTarget = DeligatePreparedStatementInfo.getStatement(conn, infoUpdateOutOfTTLTarget);
		
		if (DebugEchoEvent.isEnable()) commlog.info("psUpdateOutOfTTLTarget end");
		
		// Set only after every statement is prepared; an exception before this leaves the flag
		// false, so the next call rebuilds everything.
		initFlag = true;
	}
		
	protected final void releaseStatement() {
		// Cleared first so that the next initStatement rebuilds. Each close failure is only logged
		// and does not stop the remaining closes. The connection is closed last, after its
		// statements.
		initFlag = false;
		if(stmt != null){
			try {
				stmt.close();
			}catch(Throwable thw){
				logger.error(resource.getBundle("resource.release.error"), thw); //$NON-NLS-1$
			}
			stmt = null;
		}
		if(psUpdateCheckedTarget != null){
			try {
				psUpdateCheckedTarget.close();
			}catch(Throwable thw){
				logger.error(resource.getBundle("resource.release.error"), thw); //$NON-NLS-1$
			}
			psUpdateCheckedTarget = null;
		}
		if(psUpdateCheckedNoSendTarget != null){
			try {
				psUpdateCheckedNoSendTarget.close();
			}catch(Throwable thw){
				logger.error(resource.getBundle("resource.release.error"), thw); //$NON-NLS-1$
			}
			psUpdateCheckedNoSendTarget = null;
		}
		if(psUpdateOutOfTTLTarget != null){
			try {
				psUpdateOutOfTTLTarget.close();
			}catch(Throwable thw){
				logger.error(resource.getBundle("resource.release.error"), thw); //$NON-NLS-1$
			}
			psUpdateOutOfTTLTarget = null;
		}
		if(this.conn != null){
			try {
				this.conn.close();
			}catch(Throwable thw){
				logger.error("resource.release.error", thw); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Connection-bound handles built by initStatement; each update statement is executed together
	 * with its matching info object.
	 */
	Statement stmt = null;
	String convertTableNameSelectQuery = null;
	Statement psUpdateCheckedNoSendTarget = null;
	Statement psUpdateCheckedTarget = null;
	Statement psUpdateOutOfTTLTarget = null;
	DeligatePreparedStatementInfo infoUpdateOutOfTTLTarget = null;
	DeligatePreparedStatementInfo infoUpdateCheckedNoSendTarget = null;
	DeligatePreparedStatementInfo infoUpdateCheckedTarget = null;
	
	public void processMain() throws Throwable {
		SMSSendBuffer buffer = BufferManager.getInstance().getSmsSendBuffer();
		
		this.initStatement();
		
		int cntUpdateOutOfTTL = 0;
		int cntUpdateCheckedNoSend = 0;
		
		// Runs once per processMain call, before the loop, and only when update-outof-ttl is above
		// zero. The no-send update runs before the out-of-TTL update. A failure is logged and the
		// scan still starts.
		if(this.ttlUpdate > 0){
			try {
				if (DebugEchoEvent.isEnable()) commlog.info("executeUpdate psUpdateOutOfTTLTarget start");
				cntUpdateCheckedNoSend = DeligatePreparedStatementInfo.executeUpdate(infoUpdateCheckedNoSendTarget, psUpdateCheckedNoSendTarget, null);
				if(cntUpdateCheckedNoSend > 0){
					logger.info(resource.getBundle("update.nosend.data", String.valueOf(cntUpdateCheckedNoSend))); //$NON-NLS-1$
				}
				
				cntUpdateOutOfTTL  = DeligatePreparedStatementInfo.executeUpdate(infoUpdateOutOfTTLTarget, psUpdateOutOfTTLTarget, null);
				if (DebugEchoEvent.isEnable()) commlog.info("executeUpdate psUpdateOutOfTTLTarget end");
				
				if(cntUpdateOutOfTTL > 0){
					logger.info(resource.getBundle("update.outof.ttl", String.valueOf(cntUpdateOutOfTTL))); //$NON-NLS-1$
				}
			}catch(Throwable thw){
				logger.error("ttl.update.error", thw); //$NON-NLS-1$
			}
		}
		
		boolean suspendLog = true;
		ITimer localTimer = this.getTimer(); 
		
		try {
			while(true){
				// Checked before suspension: a full buffer waits up to 10000 ms for a pop and then
				// checks again.
				if(buffer.isFull()){
					logger.warn(resource.getBundle("send.buffer.full")); //$NON-NLS-1$
					buffer.waitOnPop(10000);
					continue;
				}
				if (localTimer.isSuspend()) {
					if(suspendLog){
						logger.debug(resource.getBundle("task.suspended", getDesc())); //$NON-NLS-1$
						suspendLog = false;
					}
					try {
						synchronized (localTimer) {
							localTimer.wait(60000);
						}
					}catch(Throwable thw){
						if(DebugEchoEvent.isEnable()){
							logger.error("timer waiting error", thw); //$NON-NLS-1$
						}
					}
					continue;
				}
				suspendLog = true;	
				try {
					// Zero rows read means the table had nothing to take. The task waits up to
					// tableEmptyWait on the timer, and a notify on the timer can end the wait
					// early. The continue also skips the half-full check.
					if(this.processMain(buffer) == 0){
						try {
							synchronized (localTimer) {
								localTimer.wait(this.tableEmptyWait);
							}
						}catch(Throwable thw){
							if(DebugEchoEvent.isEnable()){
								logger.error("timer waiting error", thw); //$NON-NLS-1$
							}
						}
						continue;
					}
				}catch(SQLException sqe){
					// A result of 0 from the inherited filter only clears initFlag, so the next
					// batch reconnects through initStatement. Any other result is logged and
					// followed by a tableEmptyWait pause.
					switch (filter.analize(sqe)) {
						case 0 :
							initFlag = false;
							break;
						default :
							logger.error("task.inner.process.error", sqe); //$NON-NLS-1$
							try {
								synchronized (localTimer) {
									localTimer.wait(this.tableEmptyWait);
								}
							}catch(Throwable ignore){
								if(DebugEchoEvent.isEnable()){
									logger.error("timer waiting error", ignore); //$NON-NLS-1$
								}
							}
							break;
					}
				}catch(Throwable thw){
					logger.error("task.inner.process.error", thw); //$NON-NLS-1$
					// Drops the connection and all statements; the next batch rebuilds them
					// through initStatement.
					this.releaseStatement();
					if(thw instanceof SQLException){
						this.releaseStatement();
					}
					try {
						synchronized (localTimer) {
							localTimer.wait(this.tableEmptyWait);
						}
					}catch(Throwable ignore){
						if(DebugEchoEvent.isEnable()){
							logger.error("timer waiting error", ignore); //$NON-NLS-1$
						}
					}
				}
				{
					int limit = buffer.getLimit();
					int size = buffer.size();
					// wait until the buffer is no more than half full
					if((limit - size) < size){
						logger.info(resource.getBundle("sms.send.buffer.shrink.wait.start", String.valueOf(size), String.valueOf(limit)));
						do {
							buffer.waitOnPop(10000);
							size = buffer.size();
						} while((limit - size) < size);
						logger.info(resource.getBundle("sms.send.buffer.shrink.wait.finish", String.valueOf(size), String.valueOf(limit)));
					}
				}
			}
		} finally {
			// Releases the connection and statements even when the loop ends with an exception.
			this.releaseStatement();
		}
	}
	
	// moves checked rows of the source table into the send buffer; returns the number of rows read
	protected int processMain(SMSSendBuffer buffer) throws Throwable {
		if(DebugEchoEvent.isEnable()){
			logger.debug(resource.getBundle("process.execute.start", getDesc())); //$NON-NLS-1$
		}
		// Called again for each batch because error handling between batches may have released the
		// statements.
		this.initStatement();
		
		ResultSet rs = null;
		ISelector selector = null;
		ISheet table = null;
		
		try {
			
			if (DebugEchoEvent.isEnable()) commlog.info("SelectorWrapper.wrap start");
			
			selector = SelectorWrapper.wrap(addInfo);
			
			if (DebugEchoEvent.isEnable()) commlog.info("SelectorWrapper.wrap end");
			
			// The free capacity becomes the select's LIMIT parameter, so a batch fits the buffer.
			// Example: limit 100 and size 30 gives "70".
			String limit = String.valueOf(buffer.getLimit() - buffer.size());
			
			if(DebugEchoEvent.isEnable()){
				logger.debug(resource.getBundle("select.checked.target.start", limit)); //$NON-NLS-1$
			}
			
			selector.setParameter("LIMIT", limit, true);

			if (DebugEchoEvent.isEnable()) commlog.info("executeQuery convertTableNameSelectQuery start");
			
			rs = DeligatePreparedStatementInfo.executeQuery(this.convertTableNameSelectQuery, this.stmt, selector, "${", "}");

			if (DebugEchoEvent.isEnable()) commlog.info("executeQuery convertTableNameSelectQuery end");
			
			if (DebugEchoEvent.isEnable()) commlog.info("ResultSetTransferTableWrapper start");
			
			// The rows are copied into the sheet, then the result set is closed and nulled at
			// once, so the close in the finally block does nothing more for it.
			table = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
			
			if (DebugEchoEvent.isEnable()) commlog.info("ResultSetTransferTableWrapper end");
			
			if (DebugEchoEvent.isEnable()) commlog.info("rs.close() start");
			
			rs.close();
			
			if (DebugEchoEvent.isEnable()) commlog.info("rs.close() end");
			
			rs = null;
			
			if(DebugEchoEvent.isEnable()){
				logger.debug(resource.getBundle("select.checked.target.result.patch.start", String.valueOf(table.getRecordCnt()))); //$NON-NLS-1$
			}
			
			table.open();
			int cntUpdateChecked = 0;
			int cnt = 0;
			
			while(table.next()){
				
				logger.info("[TRAN_PR] " + table.getParameter("TRAN_PR"));
				logger.info("[TRAN_PHONE] " + table.getParameter("TRAN_PHONE"));
				logger.info("[TRAN_CALLBACK] " + table.getParameter("TRAN_CALLBACK"));
				logger.info("[TRAN_MSG] " + table.getParameter("TRAN_MSG"));
				logger.info("[TRAN_REVERSE] " + table.getParameter("TRAN_REVERSE"));
				logger.info("[TRAN_TTL] " + table.getParameter("TRAN_TTL"));
				logger.info("[TRAN_TYPE] " + table.getParameter("TRAN_TYPE"));
				
				if (DebugEchoEvent.isEnable()) commlog.info("executeQuery psUpdateCheckedTarget start");
				
				// Marks the current row using values bound from that row. The row is pushed only
				// when exactly one row was updated; a count of 0 or more than 1 gets a warning
				// instead.
				cntUpdateChecked = DeligatePreparedStatementInfo.executeUpdate(infoUpdateCheckedTarget, psUpdateCheckedTarget, table);
				
				if (DebugEchoEvent.isEnable()) commlog.info("executeQuery psUpdateCheckedTarget end");
				
				if(cntUpdateChecked == 1){
					buffer.pushLog(table);
				} else {
					logger.warn(resource.getBundle("checked.uncheced.update.cnt.is.different", table.toString())); //$NON-NLS-1$
				}
				// Counts every row read, including ones not pushed, so the caller waits on an
				// empty table only when the select returned nothing.
				cnt++;
			}
			
			if(DebugEchoEvent.isEnable()){
				logger.debug(resource.getBundle("select.checked.target.result.patch.end", String.valueOf(cnt))); //$NON-NLS-1$
			}
			return cnt;
		}finally {
			if (DebugEchoEvent.isEnable()) commlog.info("ObjectFinalizer.close(table) start");
			ObjectFinalizer.close(table);
			if (DebugEchoEvent.isEnable()) commlog.info("ObjectFinalizer.close(table) end");
			if (DebugEchoEvent.isEnable()) commlog.info("ObjectFinalizer.close(selector) start");
			ObjectFinalizer.close(selector);
			if (DebugEchoEvent.isEnable()) commlog.info("ObjectFinalizer.close(selector) end");
			selector = null;
			ObjectFinalizer.close(rs);
		}
	}

	// AUTHENTICATION
	final AuthEvent.Listener listener = new AuthEvent.Listener(this) {
		// Only auth events of type 1 are taken as targets for this task.
		protected boolean isTarget(int type) {
			if(type == 1){
				return true;
			}
			return false;
		}
	};
	
	@ValidationMethod
	private final void validate_SmsSourceTableScanTask() {
		// Loads the four query texts from the task's SQL configuration by key; initStatement later
		// fills in their table name.
		queryUpdateOutOfTTLTarget = this.sql.getSql("sms-query-update-out-of-ttl-target"); //$NON-NLS-1$
		querySelectCheckedTarget = this.sql.getSql("sms-query-select-checked-target"); //$NON-NLS-1$
		queryUpdateCheckedNoSendTarget = this.sql.getSql("sms-query-update-checked-nosend-target"); //$NON-NLS-1$
		queryUpdateCheckedTarget = this.sql.getSql("sms-query-update-checked-target"); //$NON-NLS-1$
		ResourceTableManager.getInstance().getResourceName(resourceKey);
	}
	
	protected String queryUpdateOutOfTTLTarget = null;
	protected String querySelectCheckedTarget = null;
	protected String queryUpdateCheckedNoSendTarget = null;
	protected String queryUpdateCheckedTarget = null;
	
	/**
	 * Milliseconds to wait on the timer after an empty or failed batch.
	 */
	@MemberField(elementName="table-empty-wait")
	long tableEmptyWait = 5000;
	@MemberField(elementName="resource-target-id", nullable=false)
	String resourceKey = null;
	/**
	 * True while the connection and statements from initStatement are ready for use.
	 */
	boolean initFlag = false;
	/**
	 * Required; only a value above zero turns on the TTL updates at the start of processMain.
	 */
	@MemberField(elementName="update-outof-ttl", nullable=false)
	int ttlUpdate = 0;
	
}
