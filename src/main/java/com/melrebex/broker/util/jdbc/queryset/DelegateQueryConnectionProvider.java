/*
 * Supplies a connection for a given DelegateQuery and takes it back; DelegateQuery calls
 * releaseConnection in finally, even with a null connection.
 */
package com.melrebex.broker.util.jdbc.queryset;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * DelegateQuery Connection Provider
 */
public interface DelegateQueryConnectionProvider extends Closeable {

    public Connection getConnection(DelegateQuery queryModel) throws SQLException;

    public void releaseConnection(final Connection conn);


}//end of DelegateQueryConnectionProvider.java
