/*
 * Lazily opens and caches one embedded Derby connection per path, with create=true in the URL. On
 * each fresh open it makes sure a DUAL table exists by running the create.dual.table and
 * create.dual.record system queries. refreshConnection closes the cached connection and reopens
 * it, while destroy closes it and clears the cache.
 */
package com.melrebex.broker.util.jdbc.derby;

import com.melrebex.broker.lang.Destroyable;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public final class DerbyConnectionDelegate implements Destroyable {
	final String path;
	final String url;

	DerbyConnectionDelegate(String path) {
		this.path = path;
		this.url = DerbyUtil.getURL(path, true);
	}

	Connection conn = null;

	public final Connection getConnection() {
		if (conn == null) {
			try {
				conn = DriverManager.getConnection(DerbyUtil.getURL(path, true));
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("connection.create.fail", url), thw);
			}
			// Checked only right after a new connection opens, so an already cached connection is
			// returned without querying.
			if (!DerbyUtil.isTableExist(conn, "DUAL")) {
				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					DerbyUtil.invokeSystemQuery(stmt, "create.dual.table");
					DerbyUtil.invokeSystemQuery(stmt, "create.dual.record");
				} catch (Throwable thw) {
					CommonLogGW.error("create.dual.table.error", thw);
				} finally {
					ObjectFinalizer.close(stmt);
				}
			}
		}
		return conn;
	}

	public final Connection refreshConnection() {
		destroy();
		return getConnection();
	}

	@Override
	public final void destroy() {
		ObjectFinalizer.close(conn);
		conn = null;
	}
}
