/*
 * Moves log rows from a source table into month-named target tables, with each run in a single
 * transaction. processMain resolves the source table and the target tables for the previous,
 * current and next month, and places these names plus current-month and next-month timestamps into
 * five configured SQL templates. It then marks rows, copies them with three inserts, and deletes
 * them. The run commits only when the marked, copied and deleted counts are all equal. Otherwise,
 * or on any error, it rolls back, and an SQLException forces both table names to be reloaded. The
 * statement and connection are closed at the end of every run.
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

public class SmsLogMigrationTask extends AbstractDbTask {
	private static final MessageResource resource = MessageResource.getResource(SmsLogMigrationTask.class);
	private static final Logger logger = Logger.getLogger("sms_dbmove");

	private static final boolean SQL_DEBUG = MagentConfig.getProperty("logging.sql","false").equalsIgnoreCase("true");

	/**
	 * Each entry pairs a placeholder token in the templates with a value that processMain sets at
	 * the start of each run.
	 */
	private final MappingEntry sourceEntry = new MappingEntry("#SOURCE_TABLE_NAME#");
	private final MappingEntry beforeTrgetEntry = new MappingEntry("#BEFORE_TARGET_TABLE_NAME#");
	private final MappingEntry targetEntry = new MappingEntry("#TARGET_TABLE_NAME#");
	private final MappingEntry afterTrgetEntry = new MappingEntry("#AFTER_TARGET_TABLE_NAME#");
	private final MappingEntry stampEntry = new MappingEntry("#TIME_STAMP#");
	private final MappingEntry afterStampEntry = new MappingEntry("#AFTER_TIME_STAMP#");
	/**
	 * All six entries are passed together to every convertString call, so any template may use any
	 * of the tokens.
	 */
	private final Map.Entry<String,String>[] entrys = new Map.Entry[]{sourceEntry, targetEntry, beforeTrgetEntry, afterTrgetEntry, stampEntry, afterStampEntry};

	protected String queryUpdateMigrationLog 						= null;
	protected String queryCopyMigrationLogBefore 				= null;
	protected String queryCopyMigrationLogCurrent				= null;
	protected String queryCopyMigrationLogAfter					= null;
	protected String queryDeleteMigrationLog 						= null;

	@MemberField(elementName="resource-source-id", nullable=false)
	String			resourceSourceKey = null;

	@MemberField(elementName="resource-target-id", nullable=false)
	String			resourceTargetKey = null;

	/**
	 * Date pattern for the timestamp tokens; validation compiles it into format.
	 */
	@MemberField()
	String			timestamp					= "yyyy-MM";
	SimpleDateFormat format						= null;

	/**
	 * 메인 로직
	 */
	@Override
	public void processMain() throws Throwable {

		if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("process.execute.start",getDesc()));

		StringBuffer buffer = null;
		Statement stmt = null;

		try {
			connect();
			// Autocommit is switched off so that the marking, copying and deleting commit or roll
			// back as one unit.
			conn.setAutoCommit(false);

			ResourceTableManager manager = ResourceTableManager.getInstance();
			long current = System.currentTimeMillis();

			String resourceSourceName = manager.getResourceName(resourceSourceKey);
			String resourceTargetName = manager.getResourceName(resourceTargetKey);
			// Target table names for the month before and the month after the current time, so
			// that rows belonging to neighbouring months can be copied into their own tables.
			String resourceBeforeTargetName = manager.getResourceName(resourceTargetKey, DateUtil.beforeMonth(current));
			String resourceAfterTargetName = manager.getResourceName(resourceTargetKey, DateUtil.afterMonth(current));

			sourceEntry.setValue(resourceSourceName);
			targetEntry.setValue(resourceTargetName);
			beforeTrgetEntry.setValue(resourceBeforeTargetName);
			afterTrgetEntry.setValue(resourceAfterTargetName);

			// With the default yyyy-MM pattern, timeStamp is the current year-month and
			// afterTimeStamp is the one DateUtil.afterMonth produces.
			String timeStamp = DateUtil.getFormatDate(format, current);
			String afterTimeStamp = DateUtil.afterMonth(format, current);
			stampEntry.setValue(timeStamp);
			afterStampEntry.setValue(afterTimeStamp);

			buffer = new StringBuffer();
			stmt = conn.createStatement();

			/*
			 * LOG 테이블 update - 삭제대상 로그에 TIME_STAMP 업데이트
			 */
			int 	targetCount	= 0;
			// The one buffer is cleared before each template is expanded into it.
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryUpdateMigrationLog, entrys);
			if (SQL_DEBUG) logger.debug(new StringBuilder().append("execute >> ").append(buffer.toString()).toString());
			// The number of rows marked here is the baseline that the copy and delete counts must
			// both match.
			targetCount = stmt.executeUpdate(buffer.toString());

			// Nothing to move: the commit ends the open transaction, and finally still closes the
			// statement and connection.
			if (targetCount == 0) {
				conn.commit();
				if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("migration.target.empty")); return;
			}

			/*
			 * LOG 테이블 insert - 대상 로그와 연계된 LOG 테이블 전체를 ctr-copy 성격으로 copy, 한 건도 빠트리지 말 것!
			 */
			int copyCount = 0;
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogBefore, entrys);
			if (SQL_DEBUG) logger.debug(new StringBuilder().append("execute >> ").append(buffer.toString()).toString());
			// Counts from the three inserts are summed. For the check to pass, each marked row
			// must be copied exactly once across the before, current and after tables.
			copyCount += stmt.executeUpdate(buffer.toString());

			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogCurrent, entrys);
			if (SQL_DEBUG) logger.debug(new StringBuilder().append("execute >> ").append(buffer.toString()).toString());
			copyCount += stmt.executeUpdate(buffer.toString());

			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryCopyMigrationLogAfter, entrys);
			if (SQL_DEBUG) logger.debug(new StringBuilder().append("execute >> ").append(buffer.toString()).toString());
			copyCount += stmt.executeUpdate(buffer.toString());

			/*
			 * LOG 테이블 delete - 지운다.
			 */
			int deleteCount = 0;
			buffer.setLength(0);
			UtilDelegator.convertString(buffer, queryDeleteMigrationLog, entrys);
			if (SQL_DEBUG) logger.debug(new StringBuilder().append("execute >> ").append(buffer.toString()).toString());
			deleteCount = stmt.executeUpdate(buffer.toString());

			/* 카운트가 다른 것은 문제가 있다. */
			if (targetCount != copyCount || copyCount != deleteCount) {
				// Jumps to the rollback below. For example, 5 marked, 5 copied and 4 deleted
				// undoes all three steps. The message receives the counts in the order target,
				// delete, copy.
				throw new MelrebexException(resource.getBundle("migration.result.count.different", String.valueOf(targetCount), String.valueOf(deleteCount), String.valueOf(copyCount)));
			}

			conn.commit();
			logger.info(resource.getBundle("success.migration.log", String.valueOf(targetCount)));
		} catch (Throwable thw) {
			// The rollback also undoes the marking update, so the same rows are picked up again on
			// the next run.
			if (conn != null) { try { conn.rollback(); } catch (Throwable rbe) { logger.error("release.resource.error", rbe); } }
			if (thw instanceof SQLException) {
				// The true flag forces both names to be reloaded, so the next run uses fresh table
				// names.
				ResourceTableManager.getInstance().getResourceName(resourceSourceKey, true);
				ResourceTableManager.getInstance().getResourceName(resourceTargetKey, true);
			}
			throw thw;
		} finally {
			if (stmt != null) { try { stmt.close();	} catch (Throwable thw) { logger.error("release.resource.error", thw); } stmt = null; }
			// conn is set to null after closing, so processMain opens it again through connect on
			// the next run.
			if (conn != null) { try { conn.close();	} catch (Throwable thw) { logger.error("release.resource.error", thw); } conn = null; }
		}

	}

	@ValidationMethod
	private final void validate_SmsLogMigrationTask() {
		// A pattern that SimpleDateFormat rejects throws here during validation rather than in the
		// middle of a run.
		format = new SimpleDateFormat(timestamp);

		queryUpdateMigrationLog 						= sql.getSql("sms-query-update-migration-log");
		queryCopyMigrationLogBefore 				= sql.getSql("sms-query-copy-migration-log-before");
		queryCopyMigrationLogCurrent 				= sql.getSql("sms-query-copy-migration-log-current");
		queryCopyMigrationLogAfter 					= sql.getSql("sms-query-copy-migration-log-after");
		queryDeleteMigrationLog 						= sql.getSql("sms-query-delete-migration-log");

		//리소스 체크
		ResourceTableManager.getInstance().getResourceName(resourceSourceKey);
		// Resolves both keys once at validation, before any run.
		ResourceTableManager.getInstance().getResourceName(resourceTargetKey);

	}

}
