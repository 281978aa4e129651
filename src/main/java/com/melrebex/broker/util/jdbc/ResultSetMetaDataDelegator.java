/*
 * Builds the column-header array for a JDBC result set, with one entry per column label and a last
 * slot holding the row-id name. The header comes from a ColumnNameAnalyzer chosen by the runtime
 * class of the ResultSetMetaData. Analyzers are kept in a list with the newest registered first.
 * The first one whose isAcceptable returns true is cached for that class, and the built-in
 * default, which accepts every class, ends up last in the list.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.AsyncList;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.CommonConfigure;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public final class ResultSetMetaDataDelegator {
	static {
		CommonConfigure.regist(
			"sql.result.set.column.header.uppercase", "false",
			"sql.result.set.column.header.uppercase.desc");
	}

	private static final AsyncList<ColumnNameAnalyzer> list = new AsyncList<ColumnNameAnalyzer>();

	/**
	 * Maps a metadata class to its chosen analyzer. Entries are never removed, so an analyzer
	 * registered after a class has been looked up is not consulted for that class.
	 */
	private static final ArrayMap<Class<?>, ColumnNameAnalyzer> cache = new ArrayMap<Class<?>, ColumnNameAnalyzer>();

	private static final ColumnNameAnalyzer DEFAULT_ANALYZER = new ColumnNameAnalyzer() {
		public boolean isAcceptable(Class<? extends ResultSetMetaData> type) {
			return true;
		}

		public String[] extractResultSetHeader(String rsName,
			ResultSetMetaData rsmt) throws Exception {
			// Read on each call, so a change to the setting applies to the next header built. Only
			// the column label is uppercased, never the rsName prefix.
			final boolean RESULTSET_HEADER_CASE = CommonConfigure.getBoolean("sql.result.set.column.header.uppercase");

			String[] header = null;
			final int tmpCount = rsmt.getColumnCount();
			StringBuffer buffer = null;
			try {
				// Example: rsName "emp" with labels id and name gives "emp.id" and "emp.name"
				// ("emp.ID" and "emp.NAME" when uppercasing), then "_ROWID". With a null rsName
				// the labels stand alone.
				if (rsName != null) {
					buffer = ResourceContext.getAppendable();
				}
				header = ResourceContext.getStringArray(BitsUtil.getDepth(tmpCount + 1));

				for (int i = 0; i < tmpCount; i++) {
					// JDBC column indexes start at 1 while header slots start at 0, hence i + 1.
					String columnName = rsmt.getColumnLabel(i + 1);
					if (buffer != null) {
						buffer.setLength(0);
						buffer.append(rsName);
						buffer.append('.');
						buffer.append(RESULTSET_HEADER_CASE ? columnName.toUpperCase() : columnName);

						header[i] = buffer.toString();
					} else {
						header[i] = RESULTSET_HEADER_CASE ? columnName.toUpperCase() : columnName;
					}
				}

				header[tmpCount] = ResultSetTransferTableWrapper.ROWID_INDEX;
			} catch (Throwable thw) {
				// On any failure the partly filled array goes back to ResourceContext before the
				// error reaches ExceptionGW. Null is returned if that call returns.
				ResourceContext.recycleStringArray(header);

				ExceptionGW.filterThrowable(
					ResourceContext.getBundledMessage("extract.resultset.header.fail"),
					thw);
				return null;
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
			return header;
		}
	};
	static {
		// The default is added first, so each later registAnalyzer call places its analyzer ahead
		// of it.
		list.add(0, DEFAULT_ANALYZER);
	}

	public static final String[] extractResultSetHeader(String rsName,
		ResultSet rs) throws Exception {
		return extractResultSetHeader(rsName, rs.getMetaData());
	}

	/**
	 * The analyzer is resolved from the runtime class of the metadata object.
	 */
	public static final String[] extractResultSetHeader(String rsName,
		ResultSetMetaData rsmt) throws Exception {
		ColumnNameAnalyzer analyzer = getColumnNameAnalyzer(rsmt.getClass());

		return analyzer.extractResultSetHeader(rsName, rsmt);
	}

	/**
	 * Inserts at the head of the list, so the newest analyzer is tried first for classes not yet
	 * cached.
	 */
	public static final synchronized void registAnalyzer(
		ColumnNameAnalyzer analyzer) {
		list.add(0, analyzer);
	}

	/**
	 * Synchronized together with registAnalyzer, so cache reads and writes do not interleave with
	 * registration.
	 */
	private static final synchronized ColumnNameAnalyzer getColumnNameAnalyzer(
		Class<? extends ResultSetMetaData> clazz) {
		ColumnNameAnalyzer analyzer = cache.get(clazz);
		if (analyzer != null) {
			return analyzer;
		}

		ColumnNameAnalyzer[] array = list.getCachedArray(
				ColumnNameAnalyzer.class);
		for (ColumnNameAnalyzer tmp : array) {
			analyzer = tmp;

			if (analyzer.isAcceptable(clazz)) {
				cache.put(clazz, analyzer);
				return analyzer;
			}
		}

		// Fallback when no listed analyzer accepts the class. It is cached like any other choice.
		cache.put(clazz, DEFAULT_ANALYZER);
		return DEFAULT_ANALYZER;
	}
}
