/*
 * Moves SMS log rows from a source table into month-named target tables, with one transaction per
 * run. processMain resolves the source table and the target tables for the previous, current and
 * next month, fills six placeholder entries, and runs five SQL templates in order: a marking
 * update, three copies and a delete. The update count, the sum of the copies and the delete count
 * must all match, or the transaction is rolled back and an exception is thrown. The connection is
 * opened at the start of each run and closed at its end. The validation method prepares the
 * templates and the date format.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UtilDelegator;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.config.ResourceTableManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmsLogMigrationTask extends AbstractDbTask_Direct {
	private static final MessageResource resource = MessageResource.getResource(SmsLogMigrationTask.class);
	private static final Logger logger = Logger.getLogger("sms_dbmove"); // $NON-NLS-1$
	/**
	 * Read once when the class loads. When true, every expanded statement is logged before it
	 * runs.
	 */
	private static final boolean SQL_DEBUG = MagentConfig.getProperty("logging.sql", "false").equalsIgnoreCase("true"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
	
	private final Map.Entry<String, String> sourceEntry = new MappingEntry("#SOURCE_TABLE_NAME#"); // $NON-NLS-1$
	private final Map.Entry<String, String> beforeTrgetEntry = new MappingEntry("#BEFORE_TARGET_TABLE_NAME#"); // $NON-NLS-1$
	private final Map.Entry<String, String> targetEntry = new MappingEntry("#TARGET_TABLE_NAME#"); // $NON-NLS-1$
	private final Map.Entry<String, String> afterTrgetEntry = new MappingEntry("#AFTER_TARGET_TABLE_NAME#"); // $NON-NLS-1$
	private final Map.Entry<String, String> stampEntry = new MappingEntry("#TIME_STAMP#"); // $NON-NLS-1$
	private final Map.Entry<String, String> afterStampEntry = new MappingEntry("#AFTER_TIME_STAMP#");
	/**
	 * All six entries are passed to every template conversion; each template uses only the
	 * placeholders it contains.
	 */
	private final Map.Entry<String, String>[] entrys = new Map.Entry[] { 
		sourceEntry, targetEntry, beforeTrgetEntry, afterTrgetEntry, stampEntry, afterStampEntry 
		};
	
	protected String queryUpdateMigrationLog = null;
	protected String queryCopyMigrationLogBefore = null;
	protected String queryCopyMigrationLogCurrent = null;
	protected String queryCopyMigrationLogAfter = null;
	protected String queryDeleteMigrationLog = null;
	
	/**
	 * Built from the timestamp pattern by the validation method. It renders the values for
	 * #TIME_STAMP# and #AFTER_TIME_STAMP#.
	 */
	SimpleDateFormat format = null;
	
	@Override
	public void processMain() throws Throwable {
		if(DebugEchoEvent.isEnable()) {
			logger.debug(resource.getBundle("process.execute.start", getDesc())); // $NON-NLS-1$
		}

		StringBuffer buffer = null;
		Statement stmt = null;
		try {
			connect(db_driver, db_url, db_id, db_pass);
			// Auto-commit is off so that the update, copies and delete are committed or rolled
			// back together.
			conn.setAutoCommit(false);
			
			ResourceTableManager manager = ResourceTableManager.getInstance();
			
			long current = System.currentTimeMillis();
			String resourceSourceName = manager.getResourceName(resourceSourceKey);
			String resourceTargetName = manager.getResourceName(resourceTargetKey);
			// The previous and next month's target names are resolved from the same current time,
			// so all names refer to one consistent moment.
			String resourceBeforeTargetName = manager.getResourceName(resourceTargetKey, DateUtil.beforeMonth(current));
			String resourceAfterTargetName = manager.getResourceName(resourceTargetKey, DateUtil.afterMonth(current));
			
			sourceEntry.setValue(resourceSourceName);
			targetEntry.setValue(resourceTargetName);
			beforeTrgetEntry.setValue(resourceBeforeTargetName);
			afterTrgetEntry.setValue(resourceAfterTargetName);
			
			String timeStamp = DateUtil.getFormatDate(format, current);
			// The timestamp is the current month in the configured pattern, and the
			// after-timestamp is the following month in the same pattern.
			String afterTimeStamp = DateUtil.afterMonth(format, current);
			stampEntry.setValue(timeStamp);
			afterStampEntry.setValue(afterTimeStamp);
			
			buffer = new StringBuffer();
			stmt = conn.createStatement();
			
			int targetCount = 0;
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryUpdateMigrationLog, entrys);
			if(SQL_DEBUG) {
				logger.debug(new StringBuilder("execute >> ").append(buffer.toString()).toString()); // $NON-NLS-1$
			}
			// The rows this update affects define how many rows must be moved. Zero means there is
			// nothing to migrate, so the run returns without copying; the finally block still
			// closes the statement and connection.
			targetCount = stmt.executeUpdate(buffer.toString());
			if(targetCount == 0) {
				if(DebugEchoEvent.isEnable()) {
					logger.debug(resource.getBundle("migration.target.empty"));
				}
				return;
			}
			
			int copyCount = 0;
			
			//previous send time record(s) copy
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogBefore, entrys);
			if(SQL_DEBUG) {
				logger.debug(new StringBuilder("execute >> ").append(buffer.toString()).toString()); // $NON-NLS-1$
			}
			// Rows copied by the before, current and after queries are summed so the total can be
			// compared with the marked rows.
			copyCount += stmt.executeUpdate(buffer.toString());
			
			//current send time record(s) copy
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogCurrent, entrys);
			if(SQL_DEBUG) {
				logger.debug(new StringBuilder("execute >> ").append(buffer.toString()).toString()); // $NON-NLS-1$
			}
			copyCount += stmt.executeUpdate(buffer.toString());
			
			//after sending time record(s) copy
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogAfter, entrys);
			if(SQL_DEBUG) {
				logger.debug(new StringBuilder("execute >> ").append(buffer.toString()).toString()); // $NON-NLS-1$
			}
			copyCount += stmt.executeUpdate(buffer.toString());
			
			int deleteCount = 0;
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryDeleteMigrationLog, entrys);
			if(SQL_DEBUG) {
				logger.debug(new StringBuilder("execute >> ").append(buffer.toString()).toString()); // $NON-NLS-1$
			}
			deleteCount = stmt.executeUpdate(buffer.toString());
			
			// Example: the update marks 5, the copies give 2+3+0=5 and the delete removes 5, so
			// the run commits. If the delete removed 4, the run rolls back and throws with all
			// three counts.
			if(!(targetCount == copyCount && copyCount == deleteCount)) {
				conn.rollback();
				throw new MelrebexException(resource.getBundle("migration.result.count.different", String.valueOf(targetCount), String.valueOf(deleteCount), String.valueOf(copyCount))); // $NON-NLS-1$
			}

			logger.info(resource.getBundle("success.migration.log", String.valueOf(targetCount))); // $NON-NLS-1$
			
			conn.commit();
		} catch(Throwable thw) {
			if(conn != null) {
				conn.rollback();
			}
			if(thw instanceof SQLException) {
				//need re-initialize
				ResourceTableManager.getInstance().getResourceName(resourceSourceKey, true);
				ResourceTableManager.getInstance().getResourceName(resourceTargetKey, true);
			}
			
			throw thw;
		} finally {
			// The statement and connection are closed on every run, success or failure, so each
			// run reconnects.
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Throwable thw) {
					logger.error("release.resource.error", thw); // $NON-NLS-1$
				}
				stmt = null;
			}
			if(conn != null) {
				try {
					conn.close();
				} catch(Throwable thw) {
					logger.error("release.resource.error", thw); // $NON-NLS-1$
				}
				conn = null;
			}
		}

	}
	
	/**
	 * Builds the date format from timestamp, loads the five SQL templates and resolves both table
	 * names up front.
	 */
	@ValidationMethod
	private final void validate_SmsLogMigrationTask() {
		format = new SimpleDateFormat(timestamp);
		
		queryUpdateMigrationLog = sql.getSql("sms-query-update-migration-log"); // $NON-NLS-1$
		queryCopyMigrationLogBefore = sql.getSql("sms-query-copy-migration-log-before"); // $NON-NLS-1$
		queryCopyMigrationLogCurrent = sql.getSql("sms-query-copy-migration-log-current"); // $NON-NLS-1$
		queryCopyMigrationLogAfter = sql.getSql("sms-query-copy-migration-log-after"); // $NON-NLS-1$
		queryDeleteMigrationLog = sql.getSql("sms-query-delete-migration-log"); // $NON-NLS-1$

		ResourceTableManager.getInstance().getResourceName(resourceSourceKey);
		ResourceTableManager.getInstance().getResourceName(resourceTargetKey);
	}
	
	@MemberField(elementName = "resource-source-id", nullable = false)
	String resourceSourceKey = null;
	
	@MemberField(elementName = "resource-target-id", nullable = false)
	String resourceTargetKey = null;
	
	/**
	 * The default pattern yyyy-MM formats values as year and month only.
	 */
	@MemberField
	String timestamp = "yyyy-MM"; // $NON-NLS-1$
	
	@MemberField(elementName = "resource-driver", nullable = false)
	String db_driver = null;
	@MemberField(elementName = "resource-url", nullable = false)
	String db_url = null;
	@MemberField(elementName = "resource-id", nullable = false)
	String db_id = null;
	@MemberField(elementName = "resource-pass", nullable = false)
	String db_pass = null;
}
