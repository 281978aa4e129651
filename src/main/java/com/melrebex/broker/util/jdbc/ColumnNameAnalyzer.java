/*
 * Declares the contract for classes that say whether they can handle a given JDBC metadata class
 * and build a table's column header from it.
 */
package com.melrebex.broker.util.jdbc;

import java.sql.ResultSetMetaData;

public abstract class ColumnNameAnalyzer
{
  public abstract boolean isAcceptable(Class<? extends ResultSetMetaData> metaDataClass);

  public abstract String[] extractResultSetHeader(String tableName, ResultSetMetaData metaData) throws Exception;
}
