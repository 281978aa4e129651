/*
 * Moves marked MMS message rows and their content rows out of source tables into monthly target
 * tables, all in one database transaction per run. processMain reads the clock once and derives
 * the previous, current and next month table names and date stamps from that reading. It writes
 * them into the shared placeholder entries. migrateTableMsg then substitutes those entries into
 * each SQL text and runs a fixed order of steps: mark, copy, delete. The run commits only if every
 * step succeeds and the copied and deleted row counts agree. The validation method has to run
 * before processMain, because it builds the date format and loads every SQL text used here.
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

public class MmsLogMigrationTask extends AbstractDbTask_Direct {

    private static final MessageResource resource = MessageResource.getResource(MmsLogMigrationTask.class);
    private static final Logger logger = Logger.getLogger("mms_dbmove");
    /**
     * Read once when the class loads. Any value other than "true" (in any case) turns off the SQL
     * text logging in migrateTableMsg.
     */
    private static final boolean SQL_DEBUG = MagentConfig.getProperty(
                "logging.sql", "false").equalsIgnoreCase("true");
    
    /**
     * Each entry's key is a token that appears in the SQL texts. Its value is filled in on every
     * run by processMain before any query is converted.
     */
    private final MappingEntry msgSourceEntry = new MappingEntry("#MSG_SOURCE_TABLE#");
    private final MappingEntry msgBeforeTargetEntry = new MappingEntry("#MSG_BEFORE_TARGET_TABLE#");
    private final MappingEntry msgCurrentTargetEntry = new MappingEntry("#MSG_CURRENT_TARGET_TABLE#");
    private final MappingEntry msgAfterTargetEntry = new MappingEntry("#MSG_AFTER_TARGET_TABLE#");

    private final MappingEntry contentSourceEntry = new MappingEntry("#CONTENT_SOURCE_TABLE#");
    private final MappingEntry contentBeforeTargetEntry = new MappingEntry("#CONTENT_BEFORE_TARGET_TABLE#");
    private final MappingEntry contentCurrentTargetEntry = new MappingEntry("#CONTENT_CURRENT_TARGET_TABLE#");
    private final MappingEntry contentAfterTargetEntry = new MappingEntry("#CONTENT_AFTER_TARGET_TABLE#");

    /**
     * Both stamps are formatted with format, so the timestamp pattern decides their text.
     */
    private final MappingEntry stampEntry = new MappingEntry("#TIME_STAMP#");
    private final MappingEntry afterStampEntry = new MappingEntry("#AFTER_TIME_STAMP#");

    /**
     * Holds the same entry objects declared above, not copies. Because of that, the setValue calls
     * in processMain take effect in every later convertString call without rebuilding the array.
     */
    private final Map.Entry<String, String>[] entrys =
                        (new Map.Entry[]{
                                         msgSourceEntry,
                                         msgBeforeTargetEntry,
                                         msgCurrentTargetEntry,
                                         msgAfterTargetEntry,
                                         contentSourceEntry,
                                         contentBeforeTargetEntry,
                                         contentCurrentTargetEntry,
                                         contentAfterTargetEntry,
                                         stampEntry,
                                         afterStampEntry
                        });

    /**
     * Built from timestamp by the validation method. It stays null until that method runs.
     */
    SimpleDateFormat format = null;

    /**
     * All ten query fields hold raw SQL with placeholder tokens. They are loaded by key in the
     * validation method and converted fresh on each use.
     */
    protected String queryUpdateMsg = null;
    protected String queryCopyMsgBefore = null;
    protected String queryCopyMsgCurrent = null;
    protected String queryCopyMsgAfter = null;
    protected String queryDeleteMsg = null;

    protected String queryUpdateContent = null;
    protected String queryCopyContentCurrent = null;
    protected String queryCopyContentBefore = null;
    protected String queryCopyContentAfter = null;
    protected String queryDeleteContent = null;

    @Override
    public void processMain() throws Throwable {
        if (DebugEchoEvent.isEnable()) {
            logger.info(resource.getBundle(
                "process.execute.start", getDesc()));
        }

        // A single clock reading feeds both the before/after month times and the stamps, so table
        // names and stamps always refer to the same moment.
        long current = System.currentTimeMillis();
        long beforeTime = DateUtil.beforeMonth(current);
        long afterTime = DateUtil.afterMonth(current);

        ResourceTableManager manager = ResourceTableManager.getInstance();
        Statement stmt =  null;
        try {
            super.connect(db_driver, db_url, db_id, db_pass);
            // With auto-commit off, every mark, copy and delete in migrateTableMsg stays pending
            // until the commit below or a rollback in a catch branch.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // The lookup without a time argument gives the source and current target names.
            // Passing beforeTime or afterTime gives the target name for that other month.
            msgSourceEntry.setValue(
                manager.getResourceName(this.resourceSourceMsgKey));
            msgCurrentTargetEntry.setValue(
                manager.getResourceName(this.resourceTargetMsgKey));
            msgBeforeTargetEntry.setValue(
                manager.getResourceName(this.resourceTargetMsgKey, beforeTime));
            msgAfterTargetEntry.setValue(
                manager.getResourceName(this.resourceTargetMsgKey, afterTime));
            
            contentSourceEntry.setValue(
                manager.getResourceName(resourceSourceContentKey));
            contentCurrentTargetEntry.setValue(
                manager.getResourceName(resourceTargetContentKey));
            contentBeforeTargetEntry.setValue(
                manager.getResourceName(resourceTargetContentKey, beforeTime));
            contentAfterTargetEntry.setValue(
                manager.getResourceName(resourceTargetContentKey, afterTime));

            // With the default "yyyy-MM" pattern, each stamp is the year-month of current and of
            // afterTime respectively.
            stampEntry.setValue(DateUtil.getFormatDate(format, current));
            afterStampEntry.setValue(DateUtil.getFormatDate(format, afterTime));

            if (DebugEchoEvent.isEnable()) {
                logger.debug(resource.getBundle("start.content.table.migration"));
            }

            // If migrateTableMsg throws because the counts disagree, commit is skipped, and either
            // catch branch rolls back every step of the run.
            migrateTableMsg(stmt);
            
            conn.commit();
        } catch (SQLException sqe) {
            logger.error("task.inner.process.error", sqe);
            conn.rollback();
            int result = 0;
            result = filter.analize(sqe);
            switch (result) {
                // For result 3, the eight names resolved above are looked up again, each with a
                // trailing true argument. The current-month targets pass current explicitly here.
                case 3 :
                    manager.getResourceName(resourceSourceMsgKey,          true);
                    manager.getResourceName(resourceTargetMsgKey,     current,true);
                    manager.getResourceName(resourceTargetMsgKey, beforeTime,true);
                    manager.getResourceName(resourceTargetMsgKey,  afterTime,true);
                    manager.getResourceName(resourceSourceContentKey,             true);
                    manager.getResourceName(resourceTargetContentKey,     current,true);
                    manager.getResourceName(resourceTargetContentKey, beforeTime,true);
                    manager.getResourceName(resourceTargetContentKey,  afterTime,true);
                break;
                default : break;
            }
        } catch (Throwable thw) {
            logger.error("execute error", thw);
            conn.rollback();
            throw thw;
        } finally {
            // Close failures are only logged, so cleanup never replaces the original exception.
            // conn is cleared so the next run connects again.
            if (stmt != null)
                try {
                    stmt.close();
                } catch (Throwable thw) {
                    logger.error("release.resource.error", thw);
                }
            stmt = null;
            if (conn != null)
                try {
                    conn.close();
                } catch (Throwable thw){
                    logger.error("release.resource.error", thw);
                }
            conn = null;
        }
    }

    private synchronized final void migrateTable(
        Statement stmt) throws Exception {
    }
    
    /**
     * 테이블간 데이터 백업처리 루틴.
     *
     * @param stmt Statement 쿼리를 수행할 Statement 객체를 전달 받는다.
     * @exception com.melrebex.magent.MelrebexException 처리도중 에러 발생시 사용자 Exception을 발생한다.
     */
    private synchronized final void migrateTableMsg(
        Statement stmt) throws Exception {
        // Steps run in a fixed order. First mark message rows, then mark content rows. Next copy
        // content to the before, current and after tables, then delete content. After that, copy
        // message rows to the same three tables, then delete message rows. Last, compare the
        // counts.
        int targetCountMsg = 0;
        // tempTable Marking
        String _queryUpdate = UtilDelegator.convertString(queryUpdateMsg, entrys);
        if (SQL_DEBUG)
            logger.debug(new StringBuilder("mark execute >> ").append(_queryUpdate).toString());

        // The mark count is the number of rows the update touched. Zero means there is nothing to
        // migrate, and content is not even marked.
        targetCountMsg = stmt.executeUpdate(_queryUpdate);
        if (targetCountMsg == 0) {
            if (DebugEchoEvent.isEnable()) {
                logger.info(resource.getBundle("migration.target.empty", "GROUP-CONTENT"));
            }
            return;
        }

        int targetCountContent = 0;
        
        // content 테이블 Marking
        String _queryUpdateContent = UtilDelegator.convertString(queryUpdateContent, entrys);
        if (SQL_DEBUG) {
            logger.debug(new StringBuilder("mark execute >> ").append(_queryUpdateContent).toString());
        }
        targetCountContent = stmt.executeUpdate(_queryUpdateContent);
        // Content copy and delete run only when content marking touched at least one row.
        // Otherwise both content counts stay 0 and still compare equal.
        boolean processContent = targetCountContent > 0;

        int copyCountContent = 0;

        // content 데이터복사.
        if (processContent) {
            String _queryCopy = null;
            _queryCopy = UtilDelegator.convertString(queryCopyContentBefore, entrys);
            if (SQL_DEBUG)
                logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
            // Each copy counts the rows it sent to one month table, and the sum is later checked
            // against one delete. For example, copies of 4, 10 and 1 need the delete to remove
            // exactly 15 rows.
            copyCountContent += stmt.executeUpdate(_queryCopy);

            _queryCopy = UtilDelegator.convertString(queryCopyContentCurrent, entrys);
            if (SQL_DEBUG)
                logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
            copyCountContent += stmt.executeUpdate(_queryCopy);

            _queryCopy = UtilDelegator.convertString(queryCopyContentAfter, entrys);
            if (SQL_DEBUG)
                logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
            copyCountContent += stmt.executeUpdate(_queryCopy);
        }

        int deleteCountContent = 0;
        // content 데이터delete
        if (processContent) {
            String _queryDelete = UtilDelegator.convertString(queryDeleteContent, entrys);
            if (SQL_DEBUG)
                logger.debug(new StringBuilder("delete execute >> ").append(_queryDelete).toString());

            deleteCountContent = stmt.executeUpdate(_queryDelete);
        }

        int copyCountMsg = 0;
        // 데이터 복사.
        String _queryCopy = null;
        // Message rows are copied with the same three month queries as content, after content has
        // already been deleted.
        _queryCopy = UtilDelegator.convertString(queryCopyMsgBefore, entrys);
        if (SQL_DEBUG)
            logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
        copyCountMsg += stmt.executeUpdate(_queryCopy);

        _queryCopy = UtilDelegator.convertString(queryCopyMsgCurrent, entrys);
        if (SQL_DEBUG)
            logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
        copyCountMsg += stmt.executeUpdate(_queryCopy);

        _queryCopy = UtilDelegator.convertString(queryCopyMsgAfter, entrys);
        if (SQL_DEBUG)
            logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
        copyCountMsg += stmt.executeUpdate(_queryCopy);

        int deleteCountMsg = 0;
        // 데이터 삭제.
        String _queryDelete = UtilDelegator.convertString(queryDeleteMsg, entrys);
        if (SQL_DEBUG)
            logger.debug(new StringBuilder("delete execute >> ").append(_queryDelete).toString());

        deleteCountMsg = stmt.executeUpdate(_queryDelete);
        // Both pairs must match. For example, message 15/15 with content 7/6 still fails. Both
        // pairs are logged, and the thrown exception carries all four numbers.
        if (!(copyCountMsg == deleteCountMsg && copyCountContent == deleteCountContent)) {
            logger.error(resource.getBundle(
                "fail.group.log",
                    "GROUP",
                    String.valueOf(copyCountMsg),
                    String.valueOf(deleteCountMsg)));
            logger.error(resource.getBundle(
                "fail.content.log",
                    "CONTENT",
                    String.valueOf(copyCountContent),
                    String.valueOf(deleteCountContent)));
            throw new MelrebexException(resource.getBundle(
                "migration.result.count.different",
                    "GROUP-CONTENT",
                    String.valueOf(copyCountMsg),
                    String.valueOf(deleteCountMsg),
                    String.valueOf(copyCountContent),
                    String.valueOf(deleteCountContent)));
        } else {
            // Reached only when both pairs match, so the copy count alone is enough to report each
            // table.
            logger.info(resource.getBundle(
                "success.migration.log",
                    "CONTENT",
                    String.valueOf(copyCountContent)));
            logger.info(resource.getBundle(
                "success.migration.log",
                    "GROUP",
                    String.valueOf(copyCountMsg)));
        }
    }

    /**
     * Must run before processMain, which relies on format and on every query field set here. It
     * also resolves the four configured resource keys once, and discards the names it gets back.
     */
    @ValidationMethod
    private final void validate_MmsLogMigrationTask() {
        format = new SimpleDateFormat(this.timestamp);

        queryUpdateMsg = this.sql.getSql("mms-update-msg-migration-target");
        queryCopyMsgBefore = this.sql.getSql("mms-copy-msg-migration-target-before");
        queryCopyMsgCurrent = this.sql.getSql("mms-copy-msg-migration-target-current");
        queryCopyMsgAfter = this.sql.getSql("mms-copy-msg-migration-target-after");
        queryDeleteMsg = this.sql.getSql("mms-delete-msg-migration-target");

        queryUpdateContent = this.sql.getSql("mms-update-content-migration-target");
        queryCopyContentBefore = this.sql.getSql("mms-copy-content-migration-target-before");
        queryCopyContentCurrent = this.sql.getSql("mms-copy-content-migration-target-current");
        queryCopyContentAfter = this.sql.getSql("mms-copy-content-migration-target-after");
        queryDeleteContent = this.sql.getSql("mms-delete-content-migration-target");

        ResourceTableManager.getInstance().getResourceName(this.resourceSourceMsgKey);
        ResourceTableManager.getInstance().getResourceName(this.resourceTargetMsgKey);
        ResourceTableManager.getInstance().getResourceName(this.resourceSourceContentKey);
        ResourceTableManager.getInstance().getResourceName(this.resourceTargetContentKey);
    }

    /**
     * Date pattern for the stamp placeholders, defaulting to year and month.
     */
    @MemberField
    String timestamp = "yyyy-MM";

    /**
     * The four resource keys are turned into table names by ResourceTableManager on each run.
     */
    @MemberField(elementName = "resource-msg-source-id", nullable = false)
    String resourceSourceMsgKey = null;

    @MemberField(elementName = "resource-msg-target-id", nullable = false)
    String resourceTargetMsgKey = null;

    @MemberField(elementName = "resource-content-source-id", nullable = false)
    String resourceSourceContentKey = null;

    @MemberField(elementName = "resource-content-target-id", nullable = false)
    String resourceTargetContentKey = null;

    /**
     * The four connection settings are passed to connect at the start of every run.
     */
    @MemberField(
        elementName = "resource-driver", nullable = false)
    String db_driver = null;

    @MemberField(
        elementName = "resource-url", nullable = false)
    String db_url = null;

    @MemberField(
        elementName = "resource-id", nullable = false)
    String db_id = null;

    @MemberField(
        elementName = "resource-pass", nullable = false)
    String db_pass = null;
}
