/*
 * Base for scheduled tasks that work against a database through a pooled JDBC connection.
 * Configured fields name the connection id, SQL set, exception filter, optional extra info and an
 * empty-scan wait. The validation method resolves the two names into SQLSet and SQLExceptionFilter
 * objects and decodes the extra info into addInfo. Subclasses call connect() to place a pool
 * connection in conn. The lifecycle hooks only log, and ready() reports true.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.adapter.jdbc.SQLExceptionFilter;
import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.util.jdbc.SQLSet;
import com.melrebex.magent.MessageResource;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class AbstractDbTask extends MelrebexTask {
    private static final MessageResource resource = MessageResource
            .getResource(SmsSourceTableScanTask.class);
    private static final Logger logger = Logger.getLogger("common");

    /**
     * Filled from infAddInfos by the validation method; stays empty when no info-add value is
     * configured.
     */
    protected final HashMap<String, String> addInfo = new HashMap<String, String>();
    /**
     * Both stay null until the validation method runs, because they are resolved from sqlName and
     * filterName there.
     */
    SQLSet sql = null;
    SQLExceptionFilter filter = null;

    @ValidationMethod
    private final void validateAbstractDbTask() {
        if (this.infAddInfos != null) {
            // 정보 추가는 선택적임( config에서 입력을 하는 경우에만 적용됨)
            SerializeCodecs.decodeMap(this.addInfo, this.infAddInfos);
        }
        this.sql = SQLSet.lookup(this.sqlName);
        this.filter = SQLExceptionFilter.lookup(this.filterName);
    }

    // connection id
    @MemberField(elementName = "connect-id", nullable = false)
    String connId = null;
    public final SQLExceptionFilter getFilter() {
        return filter;
    }
    /**
     * A filter set here is replaced if the validation method runs later, since that method
     * reassigns filter from filterName.
     */
    public final void setFilter(SQLExceptionFilter filter) {
        this.filter = filter;
    }

    @MemberField(elementName = "sql-set", nullable = false)
    String sqlName = null;
    @MemberField(elementName = "sql-exception-filter", nullable = false)
    String filterName = null;
    @MemberField(type = 5, elementName = "info-add")
    protected String infAddInfos = null;
    public final String getInfAddInfos() {
        return infAddInfos;
    }
    public final void setInfAddInfos(String infAddInfos) {
        this.infAddInfos = infAddInfos;
    }

    // Source Table을 스캔해서 전송 가능한 SMS 정보가 없는 경우 처리 대기 시간
    @MemberField(elementName = "empty-buffer-wait")
    long emptyBufferWait = 10000L;
    public final long getEmptyBufferWait() {
        return emptyBufferWait;
    }
    public final void setEmptyBufferWait(long emptyBufferWait) {
        this.emptyBufferWait = emptyBufferWait;
    }

    protected Connection conn = null;

    protected void connect() throws Exception {
        if(DebugEchoEvent.isEnable()) {
            logger.debug(resource.getBundle("task.init.connection"));
        }

        // The pool is keyed by connId; auto-commit is switched on so every statement commits by
        // itself and no explicit commit is needed.
        this.conn = ConnectionPoolMasterService.getService().getConnection(
                this.connId);
        this.conn.setAutoCommit(true);
    }

    @Override
    protected void prepareResource() throws Throwable {
        // do nothing
    }

    @Override
    public void processSuccess() {
        if(DebugEchoEvent.isEnable()) {
            logger.debug(resource.getBundle("process.execute.success",
                    getDesc()));
        }
    }

    @Override
    public void processError(Throwable thw) {
        // Errors are logged unconditionally with the task description and the throwable, while
        // success above is logged only when debug echo is enabled.
        logger.error(
                resource.getBundle("process.execute.error", getDesc()), thw);
    }

    /**
     * Returns true, overriding the false of MelrebexTask, so database tasks always report
     * themselves ready.
     */
    @Override
    protected boolean ready() {
        return true;
    }

    @Override
    public void release() {
        // do nothing
    }
}
