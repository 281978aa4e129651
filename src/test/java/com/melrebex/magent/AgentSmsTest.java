/*
 * Starts the agent against the database and the gateway process and checks startup, sending, ack
 * and report handling. It also provides query and update, the JDBC helpers the other test classes
 * import. query flattens each row into one string with columns joined by "|", so tests compare
 * plain string lists. A new AgentRun per test starts from empty tables.
 */
package com.melrebex.magent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The agent started from Main with a config.ini, against MariaDB and the gateway stand-in. */
public class AgentSmsTest {

	final AgentRun run;

	public AgentSmsTest() throws Exception {
		run = new AgentRun();
	}

	@After
	public void stop() {
		run.close();
	}

	/**
	 * Each call opens and closes its own connection, so it sees whatever the agent has committed.
	 * A SQL NULL appears as the text "null".
	 */
	static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = AgentRun.db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(b.toString());
			}
		}
		return rows;
	}

	static void update(String sql) throws Exception {
		try (Connection con = AgentRun.db(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	@Test(timeout = 120000)
	public void startCreatesTablesAndStaysUp() throws Exception {
		run.startGateway();
		run.startAgent();
		assertTrue(query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()")
				.containsAll(List.of("EM_LOG_" + new SimpleDateFormat("yyyyMM").format(new Date()), "EM_TRAN")));
		assertTrue(run.log().contains("sender login success[testid]"));
		// Checks that the agent stays up after logging in instead of exiting.
		Thread.sleep(2000);
		assertTrue(run.agent.isAlive());
	}

	@Test(timeout = 120000)
	public void sendsRowsAndRecordsAckAndReport() throws Exception {
		// A 4 s report delay keeps the rows in status 2 long enough to observe the ack before the
		// reports arrive.
		run.startGateway("report.delay.ms=4000");
		run.startAgent();
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_CALLBACK, TRAN_MSG) VALUES ('01011112222', '0212345678', 'hello one'),"
				+ " ('0101234', '0212345678', 'bad number'), ('01090000000', '0212345678', 'hello three')");
		// sent: status 2 with the gateway's ack result
		run.waitFor(() -> query("SELECT TRAN_STATUS, TRAN_RSLT FROM EM_TRAN").equals(List.of("2|00", "2|00", "2|00")), 30000);
		List<String[]> sent = run.journal("SEND");
		assertEquals(3, sent.size());
		// After the key at 6, the SEND pairs are phone 7, callback 8, url 9, msg_len 10, msg 11
		// and reserve 12.
		assertEquals("phone=01011112222", sent.get(0)[7]);
		assertEquals("msg=hello one", sent.get(0)[11]);
		// delivered: status 3 with the result of the report, computed by the gateway from each number
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN WHERE TRAN_STATUS <> '3'").isEmpty(), 30000);
		// 01011112222 is valid, and its last digit gives 2 % 3 = 2, LGT, code 00. 0101234 fails
		// the number pattern, code 11, and 4 % 3 = 1 gives KTF. 01090000000 ends in 0000, code 13,
		// and 0 gives SKT.
		assertEquals(List.of("01011112222|3|00|LGT", "0101234|3|11|KTF", "01090000000|3|13|SKT"),
				query("SELECT TRAN_PHONE, TRAN_STATUS, TRAN_RSLT, TRAN_END_TELCO FROM EM_TRAN ORDER BY TRAN_PR"));
	}

	@Test(timeout = 120000)
	public void messageOfNinetyCharactersLeavesTheReserveFieldEmpty() throws Exception {
		run.startGateway();
		run.startAgent();
		// 90 characters is more than the 86-byte message field of the frame.
		String msg = "0123456789".repeat(9);
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_CALLBACK, TRAN_MSG) VALUES ('01011112222', '0212345678', '" + msg + "')");
		run.waitFor(() -> run.journal("SEND").size() == 1, 30000);
		String[] sent = run.journal("SEND").get(0);
		// Only the first 86 characters arrive, and the remaining 4 are not moved into the reserve
		// field.
		assertEquals("msg=" + msg.substring(0, 86), sent[11]);
		assertEquals("reserve=", sent[12]);
	}
}
