/*
 * Hands out one JDBC connection per pool key within the current transaction. The first request
 * borrows a connection from the master pool and registers it with the transaction as a
 * `JdbcTransactionInfo`, and later requests with the same key return that same registered object.
 */
package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.transaction.ITransactionControl;
import com.melrebex.broker.transaction.TransactionInfo;
import com.melrebex.broker.transaction.TransactionManager;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;

import java.sql.Connection;

public final class JdbcTransactionDelegator {

    private static final Connection getNormalConnection(String key) throws Exception {
        return ConnectionPoolMasterService.getService().getConnection(key);
    }

    public static final JdbcTransactionInfo getJdbcTransactionInfo(String key) throws Exception {

        TransactionInfo info = TransactionManager.getManager().getTransactionStruct();

        // The lookup name is the class name followed by the trimmed key, so keys that differ only
        // in surrounding whitespace share one connection.
        final String index = JdbcTransactionInfo.class.getName().concat(StringUtils.trim(key));

        ITransactionControl trControl = info.getTransctionControl(index);

        if (trControl != null)
            return TypeConvertUtil.convert(trControl, JdbcTransactionInfo.class, true);
        else {
            // A missing control is created and registered, so the transaction's commit or rollback
            // later reaches this connection.
            final Connection conn = getNormalConnection(key);
            JdbcTransactionInfo tr = new JdbcTransactionInfo(index, conn);
            info.registTransactionControl(tr);
            return tr;
        }

    }

    public static final Connection getTransactionConnection(String key) throws Exception {
        final JdbcTransactionInfo info = getJdbcTransactionInfo(key);
        return info.getTransactionObject();
    }

}
