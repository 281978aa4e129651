/*
 * Checks how stored text decodes. It connects using the dbtest.url, dbtest.user and
 * dbtest.password system properties and reads TRAN_MSG from up to 100 kb_tran_log rows. For each
 * value it prints the value itself and two re-decodings, taking its bytes as 8859_1 and as UTF-8
 * and decoding each as KSC5601.
 */
package com.melrebex.magent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBTest {

	public static final void main(String[] args) throws Throwable 
	{
		Class.forName("com.mysql.jdbc.Driver");
		
		Connection conn = DriverManager.getConnection(
				System.getProperty("dbtest.url", "jdbc:mysql://203.0.113.10:3306/test?useUnicode=no&characterEncoding=8859_1"),
				System.getProperty("dbtest.user", "root"), System.getProperty("dbtest.password", "PASSWORD"));
		Statement stmt = null;
		ResultSet rs = null;
		stmt = conn.createStatement();
		rs = stmt.executeQuery("select * from kb_tran_log limit 100");
		while (rs.next()){
			String source = rs.getString("TRAN_MSG");
			String s8859 = new String(source.getBytes("8859_1"),"KSC5601");
			String sUTF = new String(source.getBytes("UTF-8"),"KSC5601");
			System.out.println("결과:"+source+":"+s8859+":"+sUTF);
		}
	
		rs.close();
		stmt.close();
		conn.close();
		
	}

}
