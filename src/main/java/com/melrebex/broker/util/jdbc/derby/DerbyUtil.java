/*
 * Helpers for embedded Derby databases: they build jdbc:derby URLs, hand out
 * DerbyConnectionDelegate instances and run SQL kept by name in the system.sql property set. Table
 * helpers fill the ${TABLE_NAME} placeholder of a stored template and run it as a count, select or
 * update through CommonJdbcUtil. A missing template or a failed run is reported through
 * ExceptionGW and becomes a fallback result of false, -1 or null.
 */
package com.melrebex.broker.util.jdbc.derby;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.ValueChainedProperties;
import com.melrebex.broker.util.jdbc.CommonJdbcUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class DerbyUtil {
	static {
		// Loading the embedded driver class lets DriverManager resolve jdbc:derby URLs; a failure
		// is only printed and class loading goes on.
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		} catch (Throwable thw) {
			thw.printStackTrace();
		}
	}

	/**
	 * Every query lookup below reads its templates from this one instance, filled by the static
	 * block that follows.
	 */
	static final ValueChainedProperties prop = new ValueChainedProperties(true);
	static {
		try {
			prop.load(DerbyUtil.class, "system.sql");
		} catch (Throwable thw) {
			thw.printStackTrace();
		}
	}

	/**
	 * Example: path "data/broker" with create true gives "jdbc:derby:data/broker;create=true". The
	 * pooled buffer is recycled in finally, after toString has already produced the result.
	 */
	public static final String getURL(String path, boolean create) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();

			buffer.append("jdbc:derby:");
			buffer.append(path);
			if (create)
				buffer.append(";create=true");

			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * Owns the statement it creates and closes it even when the query fails; the key is looked up
	 * here and again in the Statement overload.
	 */
	public static final void invokeSystemQuery(Connection conn, String key) throws SQLException {
		Object query = prop.get(key, null);
		if (query == null)
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.system.query", key));

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			invokeSystemQuery(stmt, key);
		} finally {
			ObjectFinalizer.close(stmt);
		}
	}

	public static final boolean invokeSystemQuery(Statement stmt, String key) throws SQLException {
		Object query = prop.get(key, null);
		if (query == null)
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.system.query", key));

		return invokeCustomQuery(stmt, query);
	}

	/**
	 * Returns what Statement.execute reports: true when the first result is a ResultSet, false for
	 * an update count or no result.
	 */
	public static final boolean invokeCustomQuery(Statement stmt, Object query) throws SQLException {
		return stmt.execute(String.valueOf(query));
	}

	public static final DerbyConnectionDelegate getDelegate(String path) {
		return new DerbyConnectionDelegate(path);
	}

	/**
	 * True only means the drop.table template was found; the update's own result, -1 on failure,
	 * is not checked.
	 */
	public static final boolean dropTable(Connection conn, String tableName) {
		Object query = prop.get("drop.table", null);
		if (query == null) {
			ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage("record.count.query.does.not.exist", tableName));
			return false;
		}
		invokeUpdateQuery(conn, String.valueOf(query), tableName);
		return true;
	}

	public static final int getTableRecord(Connection conn, String tableName) {
		Object query = prop.get("record.count", null);
		if (query == null) {
			ExceptionGW.filterMessage(65537,
					ResourceContext.getBundledMessage("record.count.query.does.not.exist", tableName));
			return -1;
		}
		return invokeCountQuery(conn, String.valueOf(query), tableName);
	}

	/**
	 * A count of 0 and a -1 from a failed count both read as absent, so only a positive count
	 * gives true.
	 */
	public static final boolean isTableExist(Connection conn, String tableName) {
		Object query = prop.get("table.count", null);
		if (query == null) {
			ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage("table.count.query.does.not.exist", tableName));
			return false;
		}

		int currentRecordCount = invokeCountQuery(conn, String.valueOf(query), tableName);
		if (currentRecordCount > 0)
			return true;

		return false;
	}

	/**
	 * Returns one TABLE_NAME value per row, an empty list when no row comes back, and null when
	 * the template is missing or any step fails; the sheet is closed in finally either way.
	 */
	public static final List<String> getTableNames(Connection conn, String tableName) {
		Object query = prop.get("table.list", null);
		if (query == null) {
			ExceptionGW.filterMessage(65537, ResourceContext.getBundledMessage("table.count.query.does.not.exist", tableName));
			return null;
		}

		ISheet sheet = null;

		ArrayList<String> list = new ArrayList<String>();

		try {
			// A null sheet from a failed select fails at open and is handled by the catch below,
			// giving null.
			sheet = invokeSelectQuery(conn, String.valueOf(query), tableName);
			sheet.open();
			while (sheet.next()) {
				list.add(sheet.getParameter("TABLE_NAME"));
			}
			sheet.endRead();

			return list;
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("get.table.name.execute.error", tableName), thw);
			return null;
		} finally {
			ObjectFinalizer.close(sheet);
		}
	}

	private static final ISheet invokeSelectQuery(Connection conn, String query, String tableName) {
		String invokeQuery = null;
		SequenceMap<String, Object> map = null;
		try {
			map = ResourceContext.getSequenceMap();
			map.put("TABLE_NAME", tableName);
			// Example: a template "... WHERE TABLENAME='${TABLE_NAME}'" with tableName DUAL
			// becomes "... WHERE TABLENAME='DUAL'".
			invokeQuery = CommonTemplateUtil.getConvertString(query, map, "${", "}", false);
			map.clear();

			return CommonJdbcUtil.createResultSet(conn, null, invokeQuery);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(65537, ResourceContext.getBundledMessage("invoke.table.base.query.error",
					tableName, invokeQuery), thw);
			return null;
		} finally {
			ResourceContext.recycleSequenceMap(map);
		}
	}

	/**
	 * Same substitution as invokeSelectQuery, then returns the count from CommonJdbcUtil, or -1
	 * after reporting a failure.
	 */
	private static final int invokeCountQuery(Connection conn, String query, String tableName) {
		String invokeQuery = null;
		SequenceMap<String, Object> map = null;
		try {
			map = ResourceContext.getSequenceMap();
			map.put("TABLE_NAME", tableName);
			invokeQuery = CommonTemplateUtil.getConvertString(query, map, "${", "}", false);
			map.clear();

			return CommonJdbcUtil.invokeGetCountQuery(conn, invokeQuery);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(65537, ResourceContext.getBundledMessage("table.base.count.error", tableName,
					invokeQuery), thw);
			return -1;
		} finally {
			ResourceContext.recycleSequenceMap(map);
		}
	}

	/**
	 * Substitutes the name like the other helpers and returns CommonJdbcUtil's update result, or
	 * -1 after reporting a failure; the map goes back to the pool in finally.
	 */
	private static final int invokeUpdateQuery(Connection conn, String query, String tableName) {
		String invokeQuery = null;
		SequenceMap<String, Object> map = null;
		try {
			map = ResourceContext.getSequenceMap();
			map.put("TABLE_NAME", tableName);
			invokeQuery = CommonTemplateUtil.getConvertString(query, map, "${", "}", false);

			return CommonJdbcUtil.invokeUpdateQuery(conn, invokeQuery);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(65537, ResourceContext.getBundledMessage("table.base.count.error", tableName,
					invokeQuery), thw);
			return -1;
		} finally {
			ResourceContext.recycleSequenceMap(map);
		}
	}
}
