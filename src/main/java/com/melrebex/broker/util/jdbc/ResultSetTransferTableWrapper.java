/*
 * Copies JDBC result sets into ISheet tables, ISelector objects or maps. Each path takes its
 * header from ResultSetMetaDataDelegator and picks a ColumnValueExtractor for the result set. It
 * then extracts every column value using the JDBC type mapped through ParamConstants. Tables get
 * one record per row, with a running row number in the extra last column, while the single-record
 * methods read only the first row. Failures in the public methods are caught and passed to
 * ExceptionGW, and header and value arrays go back to ResourceContext when done.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractor;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractorContext;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

public final class ResultSetTransferTableWrapper {
	static {
		CommonConfigure.regist("debug.result.set.wrapper", "false",
			"debug.result.set.wrapper.desc");
	}

	/**
	 * Header name of the last column, which holds the row number; ResultSetMetaDataDelegator
	 * writes it after the column labels.
	 */
	public static final String ROWID_INDEX = "_ROWID";

	/**
	 * Returns null for a null result set, and also on failure, after closing the partly built
	 * sheet. An empty rsName is treated as null, so headers get no prefix.
	 */
	public static ISheet getInstanceFromResultSet(String rsName, ResultSet rs) {
		if (rs == null) {
			return null;
		}

		ISheet instance = null;
		try {
			instance = StreamDigesterObjectFactory.getSheetInstance();

			loadResultSet((rsName == null || rsName.length() == 0) ? null : rsName,
				instance, rs, false);
			return instance;
		} catch (Throwable thw) {
			ObjectFinalizer.close(instance);

			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("create.error"),
				thw);
			return null;
		}
	}

	/**
	 * Adds rows to an existing table without normalizing rsName, so an empty string here gives
	 * headers such as ".id". A null result set initializes the table with "NULL" and ends
	 * appending.
	 */
	public static final void appendResultSet(ISheet table, String rsName,
		ResultSet rs) {
		try {
			loadResultSet(rsName, table, rs, true);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("create.error"),
				thw);
		}
	}

	/**
	 * Writes only the first row, each value under its bare column label, and moves the cursor by
	 * one row. A result set with no rows leaves the selector untouched.
	 */
	public static final void reflectSingleRecord(ISelector selector,
		ResultSet rs) {
		ColumnValueExtractor extractor = ColumnValueExtractorContext.getContext()
			.lookupBaseOnInstance(rs);
		String[] header = null;
		ResultSetMetaData rsmt = null;
		try {
			rsmt = rs.getMetaData();

			final int tmpCount = rsmt.getColumnCount();

			header = ResultSetMetaDataDelegator.extractResultSetHeader(null,
				rsmt);

			if (rs.next()) {
				for (int i = 0; i < tmpCount; i++) {
					int type = rsmt.getColumnType(i + 1);
					Object value = extractor.extract(ParamConstants.getJDBCTypeToNormalType(
								type), rs, i + 1);

					selector.setObject(header[i], value);
				}

				// The row-id slot gets "1" for the single row read.
				selector.setObject(header[tmpCount], "1");
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("create.error"),
				thw);
		} finally {
			ResourceContext.recycleStringArray(header);
		}
	}

	/**
	 * Same steps as the selector version, but the map gets no row-id entry.
	 */
	public static final void reflectSingleRecord(ResultSet rs,
		Map<String, Object> map) {
		ColumnValueExtractor extractor = ColumnValueExtractorContext.getContext()
			.lookupBaseOnInstance(rs);
		String[] header = null;
		ResultSetMetaData rsmt = null;
		try {
			rsmt = rs.getMetaData();

			final int tmpCount = rsmt.getColumnCount();
			header = ResultSetMetaDataDelegator.extractResultSetHeader(null,
				rsmt);

			if (rs.next()) {
				for (int i = 0; i < tmpCount; i++) {
					int type = rsmt.getColumnType(i + 1);
					Object value = extractor.extract(ParamConstants.getJDBCTypeToNormalType(
								type), rs, i + 1);

					map.put(header[i], value);
				}
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("create.error"),
				thw);
		} finally {
			ResourceContext.recycleStringArray(header);
		}
	}

	private static final void loadResultSet(String rsName, ISheet table,
		ResultSet rs, boolean append) throws Throwable {
		// Only appendResultSet reaches this with a null result set, since getInstanceFromResultSet
		// returns early.
		if (rs == null) {
			table.initTable("NULL");
			table.endAppend();
			return;
		}

		final boolean PARAMETER_DEBUG = CommonConfigure.getBoolean(
				"debug.result.set.wrapper");

		ColumnValueExtractor extractor = ColumnValueExtractorContext.getContext()
			.lookupBaseOnInstance(rs);
		String[] header = null;
		ResultSetMetaData rsmt = null;
		Object[] body = null;

		try {
			rsmt = rs.getMetaData();

			final int tmpCount = rsmt.getColumnCount();

			header = ResultSetMetaDataDelegator.extractResultSetHeader(rsName,
				rsmt);

			if (append) {
				// Append mode reopens the table with this header; otherwise the table is started
				// fresh. The width is the column count plus the row-id column.
				table.openAppend(header, tmpCount + 1);
			} else {
				table.initTable(header, tmpCount + 1);
			}

			body = ResourceContext.getObjectArray(BitsUtil.getDepth(tmpCount + 1));

			// Row numbers count from 1 within each call, so appending a second result set of three
			// rows writes "1", "2", "3" again. The same body array is passed for every row and
			// overwritten by the next.
			int patchCount = 0;
			while (rs.next()) {
				for (int i = 0; i < tmpCount; i++) {
					int type = rsmt.getColumnType(i + 1);
					body[i] = extractor.extract(ParamConstants.getJDBCTypeToNormalType(
								type), rs, i + 1);
				}

				++patchCount;
				body[tmpCount] = String.valueOf(patchCount);

				table.appendRecord(body);
			}

			table.endAppend();

			// The debug flag only controls logging of the row count.
			if (PARAMETER_DEBUG) {
				CommonLogGW.debug(ResourceContext.getBundledMessage(
						"result.set.patch.count", String.valueOf(patchCount)));
			}
		} catch (Throwable thw) {
			throw thw;
		} finally {
			ResourceContext.recycleStringArray(header);
			ResourceContext.recycleObjectArray(body);
		}
	}
}
