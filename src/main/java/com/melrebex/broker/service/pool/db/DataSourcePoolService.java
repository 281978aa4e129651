/*
 * Pools JDBC connections for one configured data source, keeping idle connections in `buffer`,
 * which also serves as the lock and the wait/notify monitor for every pool operation. Borrowers
 * take the most recently returned idle connection, or create a new one when the
 * `PoolBoundaryHandler` allows it, and otherwise wait until their time limit runs out. Returned
 * connections go back into `buffer` while the service status is 20 and room remains; all others
 * are invalidated. The handler's level tracks live connections: it goes up on each creation and
 * down on each invalidation, and `monitor()` periodically evicts connections that have sat idle
 * too long.
 */
package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.annotation.ExportServiceArgument;
import com.melrebex.broker.annotation.ExportServiceAttrMethod;
import com.melrebex.broker.annotation.ExportServiceAttribute;
import com.melrebex.broker.annotation.ExportServiceMethod;
import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.serivce.jmx.JMXBinder;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.DataSourceServiceMBean;
import com.melrebex.broker.service.pool.PoolBoundaryHandler;
import com.melrebex.broker.service.resource.ResourceMonitoringMasterService;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.jdbc.ResultSetTransferTableWrapper;
import com.melrebex.broker.util.jdbc.datasource.DataSourceClosingHandler;
import com.melrebex.broker.util.jdbc.datasource.DataSourceConnection;
import com.melrebex.broker.util.jdbc.datasource.DataSourceDelegate;
import com.melrebex.broker.util.param.CommonResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public final class DataSourcePoolService extends KernelServiceImpl implements ConnectionPoolService,
        DataSourceClosingHandler, MonitorTarget {

    /**
     * Idle connections keyed by primary key; the tail (highest index) is always the most recently
     * returned, so borrowing and truncation work LIFO from the end.
     */
    final ArrayMap<String, DataSourceConnection> buffer = new ArrayMap<String, DataSourceConnection>();

    @Override
    protected void doStart() throws Throwable {

        // Registers this pool as a monitoring target; `doStop` removes it before tearing the
        // buffer down.
        ResourceMonitoringMasterService.getService().regist(this); // add monitoring

        super.doStart();

    }

    @Override
    protected void doStop() throws Throwable {

        ResourceMonitoringMasterService.getService().remove(this); // remove monitoring

        // Only idle connections are invalidated here; borrowed ones are invalidated later in
        // `close`, once the status is no longer 20.
        synchronized (buffer) {

            final ArrayMap<String, DataSourceConnection> map = buffer;
            final int length = map.size();

            for (int i = 0; i < length; i++) {

                final DataSourceConnection connection = map.getValueByIndex(i);

                // Each call runs `handler.down()`; `buffer` is not scanned per connection because
                // it is cleared in one step afterwards.
                invalidateConnection(connection);

            }

            buffer.clear();

        }

        super.doStop();

    }

    @Override
    public final Connection getConnection() throws Exception {
        // Uses the configured `emptyWait`, 30000 ms by default, as the wait limit.
        return getConnection(emptyWait);
    }

    @Override
    public final int getConnectionType() {

        if (dataSource == null)
            throw new RuntimeException(ResourceContext.getBundledMessage("data.source.is.null"));

        // The data source's driver class name is mapped to a database type by the master service.
        return ConnectionPoolMasterService.getDbTypeFromDriver(dataSource.getDriverClassName());

    }

    @Override
    public final String getConnectionName() {

        if (dataSource == null)
            throw new RuntimeException(ResourceContext.getBundledMessage("data.source.is.null"));

        return ConnectionPoolMasterService.getDbNameFromDriver(dataSource.getDriverClassName());

    }

    @Override
    public final void truncateBuffer(int level) {

        // Drops idle connections from the tail until at most `level` remain. For example, with 5
        // idle and level 2, three are invalidated and the handler goes down three times; a level
        // of 0 or less empties the buffer.
        synchronized (buffer) {
            int size = buffer.size();

            if (size > level) {
                do {
                    final DataSourceConnection conn = buffer.getValueByIndex(size - 1);
                    buffer.removeByIndex(size - 1);
                    invalidateConnection(conn, false);
                    size = buffer.size();
                } while (size > level);
            }
            // Wakes waiting borrowers in every case so they re-check the buffer and the handler
            // after the pool shrinks.
            buffer.notifyAll();
        }

    }

    @Override
    public final Object getLockObject() {
        return buffer;
    }

    @Override
    public final Connection getConnection(long limit) throws Exception {

        final boolean debug = CommonConfigure.getBoolean("debug.data.source.pool");

        DataSourceConnection conn = null;

        final long startTime = System.currentTimeMillis();
        // Absolute deadline: with limit 30000 started at t, borrowers give up after t+30000; a
        // limit of 0 returns null on the first pass that finds nothing.
        final long finishTime = startTime + limit;

        while (true) {

            synchronized (buffer) {

                int size = buffer.size();

                boolean create = false;

                if (size > 0) {

                    // LIFO pop: the last entry is taken and removed while still under the lock, so
                    // no two borrowers receive the same connection.
                    conn = buffer.getValueByIndex(size - 1);
                    buffer.removeByIndex(size - 1);

                    if (debug)
                        CommonLogGW.info(ResourceContext.getBundledMessage("connection.popup", conn.getId()),
                                new Throwable("popup connection"));

                } else if (handler.isAvailableCreate()) {
                    // Creation runs while holding the `buffer` lock, so other borrowers and
                    // returns block until it finishes.
                    conn = dataSource.createConnection(this);

                    if (debug)
                        CommonLogGW.info(ResourceContext.getBundledMessage("connection.create", conn.getId()),
                                new Throwable("create connection"));

                    create = true;
                }

                if (conn != null) {
                    try {
                        // Only new connections raise the handler level; popped ones were already
                        // counted when they were created.
                        if (create)
                            handler.up();

                        conn.activate();

                        return conn;
                    } catch (Throwable thw) {
                        CommonLogGW.error(ResourceContext.getBundledMessage("activation.fail", getServiceName(), conn.toString()),
                                thw);

                        // The invalidation lowers the handler level, balancing the creation count;
                        // the loop then tries again with the next idle connection or a fresh
                        // creation.
                        invalidateConnection(conn);
                        conn = null;
                    }
                } else
                    conn = null;

                size = getNumTotal();

                if (size != handler.getLevel()) {
                    CommonLogGW.warn(ResourceContext.getBundledMessage("pool.count.is.different", getServiceName(),
                            String.valueOf(size), String.valueOf(handler.getLevel())));
                    handler.setLevel(size);

                    continue;
                }

                long remainTime = finishTime - System.currentTimeMillis();
                // A wait is made only when more than 10 ms remain; for example, 5 ms left means
                // null is returned, so callers must handle a null connection rather than an
                // exception.
                if (remainTime > 10L) {
                    Reflector.delay(buffer, remainTime);
                } else {
                    CommonLogGW.warn("borrowObject no remain time return null");
                    return null;
                }

            }

        }

    }

    @Override
    public final void close(DataSourceConnection connection) {

        final boolean debug = CommonConfigure.getBoolean("debug.data.source.pool");

        try {
            // Only status 20 allows a connection to be reused; any other status invalidates it.
            switch (getStatus()) {
            case 20:
                try {
                    connection.deactivate();
                } catch (Throwable e) {
                    // A connection that cannot be deactivated is never buffered.
                    invalidateConnection(connection);
                    return;
                }

                synchronized (buffer) {
                    // Reuse requires room below the handler's concurrent level; when the buffer is
                    // full, control falls through past the `synchronized` block to invalidation.
                    if (buffer.size() < handler.getConcurrentLevel()) {
                        final String key = connection.getPrimaryKey();
                        // A key already present means the same connection was returned twice: it
                        // is invalidated once, which lowers the handler once, and the buffered
                        // entry is dropped too.
                        if (buffer.containsKey(key)) {
                            CommonLogGW.fatal(ResourceContext.getBundledMessage("return.already.returned.connection",
                                    getServiceName(), connection.getId()));
                            invalidateConnection(connection);
                            buffer.removeByKey(key);
                            return;
                        }

                        if (debug)
                            CommonLogGW.info(ResourceContext.getBundledMessage("connection.recycle", connection.getId()),
                                    new Throwable("recycle connection"));

                        buffer.put(connection.getPrimaryKey(), connection);
                        // Leaves the switch after storing, skipping the invalidation below.
                        break;
                    }
                }

                if (debug)
                    CommonLogGW.info(ResourceContext.getBundledMessage("connection.invalidate", connection.getId()),
                            new Throwable("invalidate connection"));
                invalidateConnection(connection);
                return;
            default:
                invalidateConnection(connection);
                return;
            }
        } finally {
            synchronized (buffer) {
                // Runs on every path, so a borrower waiting in `getConnection` re-checks after any
                // return or invalidation.
                buffer.notifyAll();
            }
        }

    }

    long currentMonitor = System.currentTimeMillis();

    @Override
    public final boolean monitor() {

        final ArrayMap<String, DataSourceConnection> map = buffer;

        synchronized (buffer) {

            boolean reject;

            do {

                final int length = map.size();

                reject = false;

                for (int i = 0; i < length; i++) {

                    final DataSourceConnection connection = map.getValueByIndex(i);

                    // idle time since deactivation
                    long gab = 0;

                    // A deactivate time of 0 or less counts as zero idle time, so such connections
                    // are not expired by idle age.
                    if (connection.getDeactivateTime() > 0)
                        gab = System.currentTimeMillis() - connection.getDeactivateTime();

                    if (handler.isOverMaxIdletime(gab)) {

                        // Removing by index shifts later entries, so the scan breaks and the `do`
                        // loop restarts from index 0 until a full pass removes nothing.
                        map.removeByIndex(i);

                        CommonLogGW.info(ResourceContext.getBundledMessage("expire.idle.connection", getServiceName(),
                                connection.getPrimaryKey()));

                        // `scanBuffer` is true, but the entry was already removed above, so
                        // normally nothing further is found in the buffer.
                        invalidateConnection(connection, true);
                        reject = true;

                        break;
                    }

                }

            } while (reject);

        }

        // Always reports false.
        return false;

    }

    @Override
    protected final void applyAttributeChangeEvent() {
        super.applyAttributeChangeEvent();
    }

    final void invalidateConnection(DataSourceConnection connection) {
        invalidateConnection(connection, false);
    }

    /**
     * With `scanBuffer` set, a connection still in the buffer is removed and logged as fatal
     * before it is closed.
     */
    final void invalidateConnection(DataSourceConnection connection, boolean scanBuffer) {

        try {
            final String key = connection.getPrimaryKey();

            if (scanBuffer) {
                synchronized (buffer) {
                    final DataSourceConnection cachedConn = buffer.removeByKey(key);

                    if (cachedConn != null)
                        CommonLogGW.fatal(ResourceContext.getBundledMessage("closing.connection.in.buffer.cache",
                                getServiceName(), connection.getId()));
                }
            }

            connection.invalidateConnection();

        } catch (Throwable e) {
            CommonLogGW.warn("invalidate.connection.error", e);
        } finally {
            // Runs even when the key lookup or the close throws, so every call lowers the handler
            // level exactly once.
            handler.down();
        }

    }

    @ExportServiceMethod(methodDesc = "datasource.invoke.extra.query", returnDesc = "datasource.invoke.extra.query.result.desc")
    public final CommonResponse invokeQuery(@ExportServiceArgument(desc = "datasource.invoke.extra.query.args.query.desc", name = "datasource.invoke.extra.query.args.query.name") String query) {

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        CommonResponse response = new CommonResponse();
        final ArrayList<Object> results = new ArrayList<Object>();

        try {

            // Borrowed with the default `emptyWait`; a null result fails at `createStatement` and
            // is reported through the error path.
            conn = getConnection();
            stmt = conn.createStatement();

            if (stmt.execute(query)) {
                // Each result set is copied into a transfer table and closed at once.
                // `getMoreResults` is false both when results run out and when the next result is
                // an update count, so collection stops there.
                do {
                    rs = stmt.getResultSet();
                    results.add(ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs));

                    ObjectFinalizer.close(rs);
                    rs = null;
                } while (stmt.getMoreResults());

                response.setObject(results);
            } else
                response.setAffectCount(stmt.getUpdateCount());

        } catch (Throwable thw) {
            // On failure, partly built tables are finalized and the error goes into the response
            // instead of being thrown.
            ObjectFinalizer.finalizeList(results);
            response.setErrorMessage(ResourceContext.getBundledMessage("extra.invoke.error", getServiceName(), query),
                    thw);
        } finally {
            ObjectFinalizer.close(rs);
            // Closing the borrowed connection is how it leaves this method; the response carries
            // only copied data.
            ObjectFinalizer.close(conn);
        }

        return response;

    }

    @Override
    @ExportServiceAttrMethod(name = "datasource.num.active.anno.name", desc = "datasource.num.active.anno.desc")
    public final int getNumActive() {
        // The handler level counts every live connection, idle ones in `buffer` included, so
        // `getNumTotal` reports the same value.
        return handler.getLevel();
    }

    @Override
    @ExportServiceAttrMethod(name = "datasource.num.idle.anno.name", desc = "datasource.num.idle.anno.desc")
    public int getNumIdle() {
        synchronized (buffer) {
            return buffer.size();
        }
    }

    @Override
    public int getNumTotal() {
        return getNumActive();
    }

    @Override
    public boolean isDefaultEntry() {
        return defaultEntry;
    }

    @Override
    public int getMax() {
        return max;
    }

    @Override
    public int getMin() {
        return min;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public long getIdleLimit() {
        return idleLimit;
    }

    @ValidationMethod
    private final void validateDataSourcePoolService() {

        // Runs at validation time: it registers with the master pool service, binds the MBean as
        // `service.datasource:agent=<serviceName>` only when a binder is configured, and gives the
        // handler its back-reference to this pool.
        ConnectionPoolMasterService.getService().registChildService(this);

        if (jmxBinder != null)
            jmxBinder.bind(this, DataSourceServiceMBean.class,
                    JMXUtil.parseObjectName("service.datasource:agent=".concat(getServiceName()), true));

        handler.setPool(this);

    }

    @MemberField(elementName = "data-source", nullable = false)
    DataSourceDelegate dataSource = null;
    @MemberField(elementName = "handler", nullable = false)
    PoolBoundaryHandler handler = null;

    @MemberField
    @ExportServiceAttribute(readOnly = true, name = "datasource.default.entry.anno.name", desc = "datasource.default.entry.anno.desc")
    boolean defaultEntry = false;
    @MemberField(elementName = "thread-usage-expire-interval")
    @ExportServiceAttribute(name = "datasource.idle.expire.anno.name", desc = "datasource.idle.expire.anno.desc")
    long intervalExtractInterval = 60 * 60 * 1000L;
    @MemberField(elementName = "thread-usage-monitor-interval")
    @ExportServiceAttribute(name = "datasource.idle.expire.monitor.anno.name", desc = "datasource.idle.expire.monitor.anno.desc")
    long intervalExtractMonitor = 60 * 60 * 1000L;

    @MemberField
    @ExportServiceAttribute(name = "datasource.empty.wait.anno.name", desc = "datasource.empty.wait.anno.desc")
    protected long emptyWait = 30 * 1000L;
    @MemberField
    @ExportServiceAttribute(name = "datasource.max.anno.name", desc = "datasource.max.anno.desc")
    protected int max = 3;
    @MemberField
    @ExportServiceAttribute(name = "datasource.min.anno.name", desc = "datasource.min.anno.desc")
    private int min = 1;
    @MemberField
    @ExportServiceAttribute(name = "datasource.limit.anno.name", desc = "datasource.limit.anno.desc")
    int limit = 2;
    @MemberField
    @ExportServiceAttribute(name = "datasource.idle.limit.anno.name", desc = "datasource.idle.limit.anno.desc")
    long idleLimit = -1;

    @MemberField(elementName = "jmx-binder")
    JMXBinder jmxBinder = null;

}
