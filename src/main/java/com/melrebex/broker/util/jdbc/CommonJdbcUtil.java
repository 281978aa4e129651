/*
 * Provides static JDBC helpers that run statements, turn result sets into sheets or maps, and
 * clean up query text. loadParameterInfoFromQuery turns a marked-up query into a
 * prepared-statement query: it replaces each marker span with "?" and reports each parameter to a
 * listener. createResultSet, invokeUpdateQuery, invokeGetCountQuery and reflectSingleResultSet run
 * plain statements and close what they open. filterCommonQuery strips comments, and executeQuery
 * runs a query after template conversion. Several methods borrow pooled buffers, arrays and maps
 * from ResourceContext and hand them back in finally blocks.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.NumberUtil;
import com.melrebex.broker.util.SequenceMap;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public final class CommonJdbcUtil
{
  /**
   * The quote and percent characters are checked just outside each marker to tell a plain
   * parameter from a quoted or LIKE-pattern string parameter.
   */
  public static final char STRING_PARAM_INDEX = '\'';
  public static final char STRING_LIKE_INDEX  = '%';

  public static final String COMMENT_START        = "/*";
  public static final int    COMMENT_START_LENGTH = COMMENT_START.length();
  public static final String COMMENT_END          = "*/";
  public static final int    COMMENT_END_LENGTH   = COMMENT_END.length();

  /**
   * The listener gets start, then one addParameter per marker, then either finishWithResult or
   * finishWithError. A null source or an empty marker is only reported through ExceptionGW and
   * never reaches the listener.
   */
  public static final void loadParameterInfoFromQuery(PreparedQueryParseListener listener, String source, String sStartIndex, String sEndIndex)
  {
    if (source == null)
    {
      ExceptionGW.filterMessage(-1, "query.is.null");
      return;
    }
    if (sStartIndex.length() == 0 || sEndIndex.length() == 0)
    {
      ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.mapping.indicator", sStartIndex, sEndIndex));
      return;
    }
    String mappingIndex = null;
    String typeIndex = null;
    String defaultIndex = null;
    int indexDefault = 0;
    int indexType = 0;
    int startIndexLength = sStartIndex.length();
    int endIndexLength = sEndIndex.length();
    int type = 0;
    int idx1 = 0, idx2 = 0;
    int idx_pre_check1 = 0;
    int idx_pre_check2 = 0;
    int idx_sur_check1 = 0;
    int idx_sur_check2 = 0;
    int beforeEdgeIndex = 0;
    int afterEdgeIndex = 0;
    StringBuffer buffer = null;
    char[] charBuffer = null;
    try
    {
      listener.start();
      buffer = ResourceContext.getAppendable();
      charBuffer = ResourceContext.getCharArray(2);
      for(int idx3 = 0; true;)
      {
        // idx3 is the scan position just past the last replaced span, so text between spans is
        // copied unchanged.
        idx1 = source.indexOf(sStartIndex, idx3);
        if (idx1 < 0)
        {
          buffer.append(source.substring(idx3));
          break;
        }
        idx2 = source.indexOf(sEndIndex, idx1);
        if (idx2 < 0)
          throw new RuntimeException("PARSE ERROR NEAR=>" + source.substring(Math.max(0, idx1 - 3)));

        mappingIndex = source.substring(idx1 + startIndexLength, idx2);

        // The pre and post positions are clamped to the string's bounds, so a marker at the very
        // start or end re-reads an edge character instead of going out of range.
        idx_pre_check1 = ((idx1 < 2) ? 0 : idx1 - 2);
        idx_pre_check2 = ((idx1 < 1) ? 0 : idx1 - 1);

        idx_sur_check1 = (idx2 + endIndexLength < source.length()) ? idx2 + endIndexLength : source.length() - 1;
        idx_sur_check2 = (idx2 + endIndexLength + 1 < source.length()) ? idx2 + endIndexLength + 1 : source.length() - 1;

        charBuffer[0] = source.charAt(idx_pre_check1);
        charBuffer[1] = source.charAt(idx_pre_check2);
        charBuffer[2] = source.charAt(idx_sur_check1);
        charBuffer[3] = source.charAt(idx_sur_check2);

        // parameter type codes: 2 plain, 1 quoted string, 103 '%x%', 101 '%x', 102 'x%'
        if ((charBuffer[0] != STRING_PARAM_INDEX) &&
          (charBuffer[1] != STRING_LIKE_INDEX) &&
          (charBuffer[0] != STRING_LIKE_INDEX) &&
          (charBuffer[1] != STRING_PARAM_INDEX))
        {
          type = 2;
          beforeEdgeIndex = idx1;
          afterEdgeIndex = (idx2 + endIndexLength);
        }
        else if ((charBuffer[1] == STRING_PARAM_INDEX) && (charBuffer[2] == STRING_PARAM_INDEX))
        {
          type = 1;
          beforeEdgeIndex = idx1 - 1;
          afterEdgeIndex = (idx2 + endIndexLength + 1);
        }
        else if ((charBuffer[0] == STRING_PARAM_INDEX) && (charBuffer[1] == STRING_LIKE_INDEX) && (charBuffer[2] == STRING_LIKE_INDEX) && (charBuffer[3] == STRING_PARAM_INDEX))
        {
          type = 103;
          beforeEdgeIndex = idx1 - 2;
          afterEdgeIndex = (idx2 + endIndexLength + 2);
        }
        else if ((charBuffer[0] == STRING_PARAM_INDEX) && (charBuffer[1] == STRING_LIKE_INDEX) && (charBuffer[2] == STRING_PARAM_INDEX))
        {
          type = 101;
          beforeEdgeIndex = idx1 - 2;
          afterEdgeIndex = (idx2 + endIndexLength + 1);
        }
        else if ((charBuffer[1] == STRING_PARAM_INDEX) && (charBuffer[2] == STRING_LIKE_INDEX) && (charBuffer[3] == STRING_PARAM_INDEX))
        {
          type = 102;
          beforeEdgeIndex = idx1 - 1;
          afterEdgeIndex = (idx2 + endIndexLength + 2);
        }
        else
        {
          // Any other mix of quotes and percents around a marker ends parsing with an error and
          // produces no query.
          CommonLogGW.warn(ResourceContext.getBundledMessage("uncompotable.prepared.statement.sql", source));
          listener.finishWithError(new Throwable(ResourceContext.getBundledMessage("uncompotable.prepared.statement.sql", source)));
          return;
        }
        typeIndex = null;
        defaultIndex = null;
        // A trailing "@TYPE" names the type explicitly and sets type to -1. Otherwise the type
        // name comes from the detected code. An "@" at position 0 is not treated as a separator.
        indexType = mappingIndex.lastIndexOf("@");
        if (indexType > 0)
        {
          typeIndex = mappingIndex.substring(indexType + 1);
          mappingIndex = mappingIndex.substring(0, indexType);
          type = -1;
        }
        else
        {
          typeIndex = ParamConstants.getGeneralColumnTypeName(type);
        }
        // The default is split off after the type, so "id,0@VARCHAR" gives type "VARCHAR", default
        // "0" and name "id".
        indexDefault = mappingIndex.lastIndexOf(",");
        if (indexDefault > 0)
        {
          defaultIndex = mappingIndex.substring(indexDefault + 1);
          mappingIndex = mappingIndex.substring(0, indexDefault);
        }
        listener.addParameter(type, mappingIndex, defaultIndex, typeIndex);

        buffer.append(source.substring(idx3, beforeEdgeIndex));
        buffer.append("?");
        idx3 = afterEdgeIndex;
      }
      listener.finishWithResult(buffer.toString());
    }
    catch (Throwable thw)
    {
      listener.finishWithError(thw);
      return;
    }
    finally
    {
      ResourceContext.recycleAppendable(buffer);
      buffer = null;
      ResourceContext.recycleCharArray(charBuffer);
      charBuffer = null;
    }
  }

  /**
   * A null stmt makes the method use a temporary statement, which it closes; a statement passed in
   * is left open. If the query fails, the method closes any partial sheet, reports the failure
   * through ExceptionGW, and then returns null.
   */
  public static final ISheet createResultSet(Connection conn, Statement stmt, String query)
  {
    ResultSet rs = null;
    ISheet sheet = null;
    Statement tmpStmt = null;
    try
    {
      if (stmt == null)
      {
        tmpStmt = conn.createStatement();
        rs = tmpStmt.executeQuery(query);
      }
      else
      {
        rs = stmt.executeQuery(query);
      }
      sheet = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
      rs.close();
      rs = null;
      return sheet;
    }
    catch (java.lang.Throwable thw)
    {
      ObjectFinalizer.close(sheet);
      ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("execute.query.error", query), thw);
      return null;
    }
    finally
    {
      ObjectFinalizer.close(tmpStmt);
      ObjectFinalizer.close(rs);
    }
  }

  /**
   * Returns the driver's update count, or -1 after the failure has been reported through
   * ExceptionGW.
   */
  public static final int invokeUpdateQuery(Connection conn, String query)
  {
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      return stmt.executeUpdate(query);
    }
    catch (java.lang.Throwable thw)
    {
      ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("sql.update.error", query), thw);
      return -1;
    }
    finally
    {
      ObjectFinalizer.close(stmt);
    }
  }

  /**
   * Reads the single record into a pooled ordered map and converts its first column to an int.
   * Errors are logged and give -1, and the map is always recycled.
   */
  public static final int invokeGetCountQuery(Connection conn, String query)
  {
    SequenceMap<String, Object> map = null;
    try
    {
      map = ResourceContext.getSequenceMap();
      reflectSingleResultSet(conn, query, map);
      Object obj = map.getValueByIndex(0);
      return NumberUtil.convertInt(obj);
    }
    catch (java.lang.Throwable thw)
    {
      CommonLogGW.error(ResourceContext.getBundledMessage("table.count.error", query), thw);
      return -1;
    }
    finally
    {
      ResourceContext.recycleSequenceMap(map);
    }
  }

  /**
   * Owns the statement it creates and closes it after the four-argument overload has filled the
   * map.
   */
  public static final void reflectSingleResultSet(Connection conn, String query, Map<String, Object> map) throws Exception
  {
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      reflectSingleResultSet(conn, stmt, query, map);
    }
    finally
    {
      ObjectFinalizer.close(stmt);
    }
  }

  /**
   * The caller keeps ownership of stmt. Query errors are reported through ExceptionGW rather than
   * thrown, so the map may be left unfilled.
   */
  public static final void reflectSingleResultSet(Connection conn, Statement stmt, String query, Map<String, Object> map)
  {
    ResultSet rs = null;
    ISheet sheet = null;
    try
    {
      rs = stmt.executeQuery(query);
      ResultSetTransferTableWrapper.reflectSingleRecord(rs, map);
      rs.close();
      rs = null;
    }
    catch (java.lang.Throwable thw)
    {
      ObjectFinalizer.close(sheet);
      ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("execute.query.error", query), thw);
      return;
    }
    finally
    {
      ObjectFinalizer.close(rs);
    }
  }

  /**
   * First pass, line by line: drop empty lines and lines starting with "--" or "##", cut any later
   * "--" and its tail, and rejoin the lines with CRLF.
   */
  public static final String filterCommonQuery(String source) throws Exception
  {
    BufferedReader reader = null;
    String line = null;
    StringBuffer buffer = null;
    try
    {
      buffer = ResourceContext.getAppendable();
      reader = new BufferedReader(new StringReader(source));
      while (reader.ready())
      {
        line = reader.readLine();
        if (line == null)
          break;
        if ((line.length() == 0) || (line.startsWith("--")) || (line.startsWith("##")))
          continue;
        int idxOfComment = line.indexOf("--");
        buffer.append((idxOfComment > 0) ? line.substring(0, idxOfComment) : line).append("\r\n");
      }

      int idx1 = 0;
      int idx2 = 0;
      while (true)
      {
        idx1 = buffer.indexOf(COMMENT_START);
        if (idx1 < 0)
          break;
        idx2 = buffer.indexOf(COMMENT_END, idx1);
        if (idx2 < 0)
          break;
        buffer.delete(idx1, idx2 + COMMENT_END_LENGTH);
      }
      return buffer.toString().trim();
    }
    finally
    {
      ObjectFinalizer.close(reader);
      ResourceContext.recycleAppendable(buffer);
    }
  }

  /**
   * The query is expanded through the template converter, using selector and the start/end
   * markers, before it runs. On failure the converted text (null if conversion itself failed) is
   * logged and then passed to ExceptionGW.
   */
  public static final ResultSet executeQuery(Statement stmt, String query, ISelector selector, String start, String end) throws Exception
  {
    String execQuery = null;
    try
    {
      execQuery = CommonTemplateUtil.getConvertString(query, selector, start, end, false);
      return stmt.executeQuery(execQuery);
    }
    catch (Throwable thw)
    {
      CommonLogGW.error(ResourceContext.getBundledMessage("execute.error", execQuery), thw);
      ExceptionGW.filterThrowable(ResourceContext.getBundledMessage(""), thw);
      return null;
    }
  }
}
