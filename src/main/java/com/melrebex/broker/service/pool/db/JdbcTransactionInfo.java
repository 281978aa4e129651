/*
 * Holds one connection for one named transaction control. Commit and rollback each finish by
 * closing the connection, and statements are cached per key on the same connection for reuse
 * within the transaction.
 */
package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.transaction.ITransactionControl;
import com.melrebex.broker.util.ArrayMap;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public final class JdbcTransactionInfo implements ITransactionControl<Connection> {

    final Connection conn;

    final String name;

    JdbcTransactionInfo(String name, Connection conn) {
        this.name = name;
        this.conn = conn;
    }

    @Override
    public String getTransactionName() {
        return name;
    }

    @Override
    public final Connection getTransactionObject() {
        return conn;
    }

    @Override
    public void commit() throws Throwable {
        // The close runs only after a successful commit; if the commit throws, the connection is
        // left open.
        conn.commit();
        ObjectFinalizer.close(conn);
    }

    @Override
    public void rollback() throws Throwable {
        conn.rollback();
        ObjectFinalizer.close(conn);
    }

    /**
     * Lazily created and shared by the prepared, callable and plain statement lookups, keyed by
     * SQL text or caller key.
     */
    private ArrayMap<String, Statement> ps = null;

    public final PreparedStatement getPreparedStatement(String infoPs) throws Exception {
        return (PreparedStatement) getStatement(infoPs, false);
    }

    public final CallableStatement getCallableStatement(String infoPs) throws Exception {
        return (CallableStatement) getStatement(infoPs, true);
    }

    /**
     * The statement kind is fixed by the first request for a given SQL text; later calls return
     * the cached object whatever `proc` says.
     */
    private final synchronized Statement getStatement(String infoPs, boolean proc) throws Exception {

        if (ps == null)
            ps = new ArrayMap<String, Statement>();

        Statement stmt = ps.get(infoPs);

        if (stmt == null) {
            stmt = (proc ? conn.prepareCall(infoPs) : conn.prepareStatement(infoPs));
            ps.put(infoPs, stmt);
        }

        return stmt;

    }

    private static final String __STATEMENT_CACHE__ = JdbcTransactionInfo.class.getName().concat(".stmt");

    public final synchronized Statement getStatement(String key) throws Exception {

        if (ps == null)
            ps = new ArrayMap<String, Statement>();

        // A null key maps to one shared default entry, so all null-key callers get the same plain
        // `Statement`.
        Statement stmt = ps.get(key == null ? __STATEMENT_CACHE__ : key);

        if (stmt == null) {
            stmt = conn.createStatement();
            ps.put(key == null ? __STATEMENT_CACHE__ : key, stmt);
        }

        return stmt;

    }

}
