/*
 * Runs the agent's MMS jobs end to end in separate processes. Each test gets a fresh AgentRun,
 * which empties the database and makes a temp directory. The test starts the gateway process and
 * the agent with the MMS account lines, then writes rows into MMS_MSG and MMS_CONTENT through
 * AgentSmsTest's query and update. It waits on the database for the agent's status changes and
 * then checks the rows against what the gateway journaled. AgentRun is built in the constructor
 * and closed in stop, so both processes and the directory of one test are gone before the next
 * test begins.
 */
package com.melrebex.magent;

import static com.melrebex.magent.AgentSmsTest.query;
import static com.melrebex.magent.AgentSmsTest.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The agent's MMS jobs, started from Main with a config.ini, against MariaDB and the gateway stand-in. */
public class AgentMmsTest {

	/**
	 * Passed to startAgent, which writes these lines after its own defaults, so they switch MMS
	 * on. The id and password match the gateway's default account testid:testpw.
	 */
	static final String[]	MMS	= { "mms_service=true", "mms_gw_auth_id1=testid", "mms_gw_auth_password1=testpw" };

	final AgentRun			run;

	/**
	 * JUnit 4 builds a new instance per test method, so every test drops all tables and starts
	 * from an empty database.
	 */
	public AgentMmsTest() throws Exception {
		run = new AgentRun();
	}

	@After
	public void stop() {
		run.close();
	}

	/** @return the parts the gateway decoded: key, type, name, text and sha256 */
	List<String> parts() throws Exception {
		List<String> list = new ArrayList<String>();
		// Journal fields 0 to 5 are time, protocol, connection, account, role and event, and 6 is
		// the message key. The PART pairs follow as seq 7, type 8, svc 9, name 10, bytes 11, text
		// 12 and sha256 13. Only key, type, name, text and hash are kept, each still with its
		// name= prefix.
		for (String[] f : run.journal("PART"))
			list.add(f[6] + " " + f[8] + " " + f[10] + " " + f[12] + " " + f[13]);
		return list;
	}

	@Test(timeout = 120000)
	public void sendsMessagesWithTheirFilesAndRecordsReports() throws Exception {
		// Bytes 0 to 255 repeated, so a truncated or re-encoded file gives a different hash than
		// the original.
		byte[] image = new byte[3000];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) i;
		File img = new File(run.dir, "img.jpg");
		Files.write(img.toPath(), image);
		run.startGateway();
		run.startAgent(MMS);
		// The rows get TRAN_PR 1, 2 and 3, which the content rows below refer to. The dashes of
		// the first phone are expected gone from TRAN_PHONE in the final check.
		update("INSERT INTO MMS_MSG (TRAN_PHONE, TRAN_CALLBACK, TRAN_SUBJECT, TRAN_MSG) VALUES ('010-1111-2222', '0212345678', 's1', 'hello'),"
				+ " ('01911112222', '0212345678', 's2', 'with image'), ('01011113333', '0212345678', 's3', 'lost file')");
		// Message 2 gets the real file; message 3 gets a path in the directory that is never
		// created.
		update("INSERT INTO MMS_CONTENT (TRAN_PR, CONTENT_SEQ, CONTENT_TYPE, CONTENT_NAME) VALUES (2, 1, 'IMG', '" + img + "'),"
				+ " (3, 1, 'IMG', '" + new File(run.dir, "none.jpg") + "')");
		// 3 means a report was recorded and X means the row failed before sending, so every row
		// has reached its end.
		run.waitFor(() -> query("SELECT TRAN_PR FROM MMS_MSG WHERE TRAN_STATUS NOT IN ('3', 'X')").isEmpty(), 30000);
		// Message 1 gives only a TXT part with an empty name, and message 2 gives its text and
		// then the image. Message 3 never reaches the gateway, so it adds no part. The image
		// arrives under its bare file name.
		assertEquals(List.of("1 type=TXT name= text=hello sha256=" + sha256("hello".getBytes()),
				"2 type=TXT name= text=with image sha256=" + sha256("with image".getBytes()),
				"2 type=IMG name=img.jpg text= sha256=" + sha256(image)), parts());
		// Both sent numbers get LGT: 019 maps to LGT, and 010 picks by last digit, 2 % 3 = 2,
		// which is LGT. The lost file leaves result and telco null and puts the exception text in
		// TRAN_DESC.
		assertEquals(List.of("01011112222|3|1000|SUCCESS|LGT", "01911112222|3|1000|SUCCESS|LGT",
				"01011113333|X|null|com.melrebex.magent.MelrebexException: content file dose not exists >> "
						+ new File(run.dir, "none.jpg") + "|null"),
				query("SELECT TRAN_PHONE, TRAN_STATUS, TRAN_RSLT, TRAN_DESC, TRAN_END_TELCO FROM MMS_MSG ORDER BY TRAN_PR"));
	}

	@Test(timeout = 120000)
	public void failedReportOfAMessageMarkedForSmsAddsAnSms() throws Exception {
		run.startGateway();
		run.startAgent(MMS);
		// the gateway reports 2004 (unreachable) for a number ending in 0000, 1000 (success, in no_replace_code) for the other
		update("INSERT INTO MMS_MSG (TRAN_PHONE, TRAN_CALLBACK, TRAN_MSG, TRAN_REPLACE_TYPE) VALUES"
				+ " ('01090000000', '0212345678', 'in place of MMS', 'S'), ('01011112222', '0212345678', 'delivered', 'S')");
		// The report for 01090000000 carries 2004, because the number ends in 0000.
		run.waitFor(() -> query("SELECT TRAN_STATUS, TRAN_RSLT FROM MMS_MSG ORDER BY TRAN_PR").equals(List.of("3|2004", "3|1000")), 30000);
		// Only the failed row, marked with TRAN_REPLACE_TYPE 'S', is copied into EM_TRAN with its
		// phone, callback and text.
		assertEquals(List.of("01090000000|0212345678|in place of MMS"), query("SELECT TRAN_PHONE, TRAN_CALLBACK, TRAN_MSG FROM EM_TRAN"));
	}

	@Test(timeout = 120000)
	public void finishedRowsMoveToTheMonthlyLogTables() throws Exception {
		run.startGateway();
		run.startAgent(MMS); // creates the tables
		// Stopped so that the rows inserted next wait for the second start's migration.
		run.stopAgent();
		// Rows 1 (3) and 2 (X) are finished this month, row 3 (2) is still open and must stay, and
		// row 4 is finished with last month's date.
		update("INSERT INTO MMS_MSG (TRAN_PR, TRAN_PHONE, TRAN_STATUS, TRAN_DATE) VALUES (1, '01011112222', '3', NOW()),"
				+ " (2, '01011113333', 'X', NOW()), (3, '01011114444', '2', NOW()), (4, '01011115555', '3', NOW() - INTERVAL 1 MONTH)");
		update("INSERT INTO MMS_CONTENT (TRAN_PR, CONTENT_SEQ, CONTENT_TYPE, CONTENT_NAME) VALUES (1, 1, 'IMG', 'a.jpg'),"
				+ " (1, 2, 'IMG', 'b.jpg'), (3, 1, 'IMG', 'c.jpg'), (4, 1, 'IMG', 'd.jpg')");
		// The mms_migration_minute line comes after the default one startAgent writes, so "*"
		// takes effect.
		run.startAgent(MMS[0], MMS[1], MMS[2], "mms_migration_minute=*"); // runs at start, then every minute
		SimpleDateFormat month = new SimpleDateFormat("yyyyMM");
		Calendar last = Calendar.getInstance();
		String now = month.format(last.getTime());
		// Calendar rolls the year back, so a run in January looks for December of the previous
		// year.
		last.add(Calendar.MONTH, -1);
		String before = month.format(last.getTime());
		// Only the unfinished row 3 may remain in MMS_MSG.
		run.waitFor(() -> query("SELECT TRAN_PR FROM MMS_MSG").equals(List.of("3")), 30000);
		assertEquals(List.of("3"), query("SELECT TRAN_PR FROM MMS_CONTENT"));
		// Finished rows are filed by their own TRAN_DATE and get TRAN_MIG_FLAG Y.
		assertEquals(List.of("1|3|Y", "2|X|Y"), query("SELECT TRAN_PR, TRAN_STATUS, TRAN_MIG_FLAG FROM MMS_MSG_LOG_" + now + " ORDER BY 1"));
		assertEquals(List.of("1|1", "1|2"), query("SELECT TRAN_PR, CONTENT_SEQ FROM MMS_CONTENT_LOG_" + now + " ORDER BY 1, 2"));
		assertEquals(List.of("4"), query("SELECT TRAN_PR FROM MMS_MSG_LOG_" + before));
		assertEquals(List.of("4|1"), query("SELECT TRAN_PR, CONTENT_SEQ FROM MMS_CONTENT_LOG_" + before));
	}

	/**
	 * Lowercase hex, the same format the gateway journals, so the two strings compare equal.
	 */
	static String sha256(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}
}
