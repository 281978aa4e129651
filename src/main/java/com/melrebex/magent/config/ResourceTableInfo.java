/*
 * Resolves the physical table name for one configured resource and makes sure that table exists.
 * validateResourceTableInfo runs after the @MemberField values are set; it resolves the check
 * query and the comma-separated create query ids from the named SQLSet. With singletone (the
 * default), tableName is the literal name; otherwise it is a SimpleDateFormat pattern, and the
 * name becomes the formatted time. The existence check runs the check query with #TABLE_NAME#
 * replaced; when it returns no row, every create query runs in order with the same replacement.
 */
package com.melrebex.magent.config;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.jdbc.SQLSet;
import com.melrebex.magent.MessageResource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResourceTableInfo {
	private static final MessageResource resource = MessageResource.getResource(ResourceTableInfo.class);
	String checkQuery;
	ArrayList<String> createQueryList = new ArrayList<String>();
	/**
	 * Stays null in singletone mode, because it is built only from a date pattern.
	 */
	SimpleDateFormat format = null;
	String currentTableName = null;
	
	/**
	 * With a pattern such as yyyyMM, times in the same month give the same stamp, so only a new
	 * stamp, or force set to true, triggers the existence check.
	 */
	public String getResourceName(long time , boolean force) {
		if(singletone) {
			if(force) {
				try {
					createTableOnNotExist(this, tableName);
				} catch (Throwable e) {
					throw new RuntimeException("table.check.error" , e);
				}
			}
			return tableName;
		}
		String nowStamp = DateUtil.getFormatDate(format, time);
		if(DebugEchoEvent.isEnable()) {
			CommonLogGW.debug("before name >> " + currentTableName);
			CommonLogGW.debug("current name >> " +nowStamp);
		}
		if(nowStamp.equals(currentTableName)) {
			if(force) {
				try {
					createTableOnNotExist(this, currentTableName);
				} catch (Throwable e) {
					throw new RuntimeException("table.check.error" , e);
				}
			}
			return currentTableName;
		}
		// The name is stored before the check, so if creation throws, later calls for the same
		// stamp skip the check unless force is true.
		currentTableName = nowStamp;
		try {
			createTableOnNotExist(this, currentTableName);
		} catch (Throwable e) {
			throw new RuntimeException("table.check.error" , e);
		}
		return currentTableName;
	}
	
	@SuppressWarnings("unused")
	final static void createTableOnNotExist(ResourceTableInfo info , String targetTableName) throws Throwable {
		// 테이블이 있는지 체크한다...
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String query = null;
		try {
			// A connection is borrowed from the pool registered under connId and closed in the
			// finally block.
			conn = ConnectionPoolMasterService.getService().getConnection(info.connId);
			stmt = conn.createStatement();
			String checkQuery = StringUtils.convertString(info.checkQuery, "#TABLE_NAME#", targetTableName);
			if(DebugEchoEvent.isEnable()) {
				CommonLogGW.debug("createTableOnNotExist execute >> " + checkQuery);
			}
			rs = stmt.executeQuery(checkQuery);
			if(DebugEchoEvent.isEnable()) {
				CommonLogGW.debug("createTableOnNotExist execute DONE >> ");
			}
			// Any row at all counts as proof that the table exists; its content is not read.
			if(rs.next()) {
				//  테이블이 존재한다... 
				if(DebugEchoEvent.isEnable()) {
					CommonLogGW.debug("createTableOnNotExist OK skip >> " + targetTableName);
				}
				return;
			}
			List<String> querys = info.createQueryList;
			if(DebugEchoEvent.isEnable()) {
				CommonLogGW.debug("try create >> " + targetTableName);
			}
			for(int i=0;i<querys.size();++i) {
				// query is kept outside the loop so the error message names the create statement
				// that failed; it is null if the failure came earlier.
				query = StringUtils.convertString(querys.get(i), "#TABLE_NAME#", targetTableName);
				if(DebugEchoEvent.isEnable()) {
					CommonLogGW.debug("try create query >> " + query);
				}
				stmt.execute(query);
				if(DebugEchoEvent.isEnable()) {
					CommonLogGW.debug("try create DONE >> ");
				}
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(resource.getBundle("create.table.error", targetTableName , query), thw);
		} finally {
			// Closed in reverse order of opening; a close failure here propagates, because the
			// method declares Throwable.
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}
	SQLSet sql = null;
	@ValidationMethod
	public final void validateResourceTableInfo() {
		sql = SQLSet.lookup(sqlName);
		checkQuery = sql.getSql(checkQueryId);
		// Ids are split on commas and trimmed, so "a, b" yields the SQL for ids "a" and "b".
		StringTokenizer token = new StringTokenizer(createQueryId,",");
		while(token.hasMoreTokens()) {
			String str = token.nextToken();
			if(str == null) continue;
			createQueryList.add(sql.getSql(str.trim()));
		}
		// In singletone mode the table is checked once here, and the name never changes
		// afterwards.
		if(singletone) {
			try {
				createTableOnNotExist(this, tableName);
			} catch (Throwable e) {
				throw new RuntimeException("table.check.error" , e);
			}
			if(DebugEchoEvent.isEnable()) {
				CommonLogGW.debug("validation name >> " + tableName);
			}
			return;
		}
		// An empty current name never equals a formatted stamp, so the call below always runs the
		// check and create for the first period, even with force false.
		currentTableName = new String();
		format = new SimpleDateFormat(tableName);
		String firstName = getResourceName(System.currentTimeMillis() , false);
		if(DebugEchoEvent.isEnable()) {
			CommonLogGW.debug("validation name >> " + firstName);
		}
	}
	
	@MemberField( elementName = "connect-id" , nullable = false)
	private String connId = null;
	@MemberField( elementName = "sql-set" , nullable = false)
	private String sqlName = null;
	@MemberField( elementName = "table-name" , nullable = false)
	private String tableName;
	@MemberField( elementName = "check-query" , nullable = false)
	private String checkQueryId;
	@MemberField( elementName = "create-query" , nullable = false)
	private String createQueryId;
	/**
	 * Defaults to true when the element is absent.
	 */
	@MemberField
	private boolean singletone = true;
}
