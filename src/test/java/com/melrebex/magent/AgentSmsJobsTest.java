/*
 * Covers the agent's SMS jobs other than plain sending. Each test takes a fresh AgentRun, usually
 * starts the agent once so that it creates its tables, then puts rows into EM_TRAN and starts the
 * agent again with launch on the same config.ini. The tests then wait for the rows to change and
 * check both EM_TRAN and the gateway journal. The gateway process keeps running across the
 * restart, and stop kills both processes and deletes the directory.
 */
package com.melrebex.magent;

import static com.melrebex.magent.AgentSmsTest.query;
import static com.melrebex.magent.AgentSmsTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The agent's other SMS jobs, run as in AgentSmsTest: expiry, recovery after a
 * stop, monthly migration, refusal of the gateway account, DB password
 * encryption in config.ini.
 */
public class AgentSmsJobsTest {

	final AgentRun run;

	public AgentSmsJobsTest() throws Exception {
		run = new AgentRun();
	}

	@After
	public void stop() {
		run.close();
	}

	/** A first start creates the tables; rows are then left for the next start. */
	void startAndStop(String... settings) throws Exception {
		run.startGateway();
		// The settings go into config.ini, which launch reuses unchanged, so they also hold for
		// the later start.
		run.startAgent(settings);
		run.stopAgent();
	}

	@Test(timeout = 120000)
	public void expiredRowsAreNotSentButMarkedOT() throws Exception {
		startAndStop();
		// expired before the start (sms_ttl_hours=24): the out-of-TTL update at start
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG, TRAN_DATE) VALUES ('01011112222', 'old', NOW() - INTERVAL 25 HOUR)");
		run.launch();
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN").equals(List.of("3")), 30000);
		// queued expired while running: taken, then refused by TTLChecker (report OT, telco ' ')
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG, TRAN_DATE) VALUES ('01011112222', 'late', NOW() - INTERVAL 25 HOUR)");
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN WHERE TRAN_STATUS <> '3'").isEmpty(), 30000);
		// The start-time update leaves TRAN_END_TELCO null, while the report path writes a space.
		// Both rows get result OT.
		assertEquals(List.of("old|OT|null", "late|OT| "), query("SELECT TRAN_MSG, TRAN_RSLT, TRAN_END_TELCO FROM EM_TRAN ORDER BY TRAN_PR"));
		// No SEND line means neither expired row reached the gateway.
		assertTrue(run.journal("SEND").isEmpty());
	}

	@Test(timeout = 120000)
	public void rowLeftInSendingStateIsSentAtNextStart() throws Exception {
		startAndStop();
		// Status '4' is left as if a previous run stopped mid-send.
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG, TRAN_STATUS) VALUES ('01011112222', 'left', '4')");
		run.launch();
		run.waitFor(() -> query("SELECT TRAN_STATUS, TRAN_RSLT FROM EM_TRAN").equals(List.of("3|00")), 30000);
		// Exactly one SEND shows the leftover row was sent once, not twice, after the restart.
		assertEquals(1, run.journal("SEND").size());
	}

	@Test(timeout = 120000)
	public void finishedRowsMoveToTheirMonthsLogTable() throws Exception {
		// "*": the migration runs at the start and then every minute
		startAndStop("sms_migration_minute=*");
		Calendar c = Calendar.getInstance();
		// The quoted literal makes the month format give whole table names of the form EM_LOG_
		// followed by yyyyMM.
		SimpleDateFormat month = new SimpleDateFormat("'EM_LOG_'yyyyMM");
		String current = month.format(c.getTime());
		c.add(Calendar.MONTH, -1);
		String before = month.format(c.getTime());
		// After this drop last month's table does not exist, so the migration itself has to
		// provide it.
		update("DROP TABLE IF EXISTS " + before);
		// The 'sent' row (status 2) is not finished and must stay in EM_TRAN. The other two are
		// filed by their own month.
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG, TRAN_STATUS, TRAN_DATE) VALUES ('01011112222', 'reported', '3', NOW()),"
				+ " ('01011112222', 'failed', '5', NOW() - INTERVAL 1 MONTH), ('01011112222', 'sent', '2', NOW())");
		run.launch();
		run.waitFor(() -> query("SELECT TRAN_MSG FROM EM_TRAN").equals(List.of("sent")), 30000);
		assertEquals(List.of("reported"), query("SELECT TRAN_MSG FROM " + current));
		assertEquals(List.of("failed"), query("SELECT TRAN_MSG FROM " + before));
	}

	@Test(timeout = 120000)
	public void rowsAreSentAfterAMigrationThatFindsNothing() throws Exception {
		run.startGateway();
		run.startAgent("sms_migration_minute=*");
		// Gives the migration at start time a chance to run on an empty EM_TRAN before the row
		// arrives.
		Thread.sleep(3000);
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG) VALUES ('01011112222', 'after')");
		// Status 3 shows that scanning and sending still work after a migration that moved
		// nothing.
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN").equals(List.of("3")), 30000);
	}

	@Test(timeout = 120000)
	public void refusedAccountSuspendsScanAndSendAndRowsStayQueued() throws Exception {
		run.startGateway();
		// This line comes after the default password line, so the gateway rejects the login with
		// its wrong-password code.
		run.startAgent("sms_gw_auth_password1=wrongpw");
		run.waitFor(() -> run.log().contains("sender auth fail [testid]"), 30000);
		// InternalCommand runs in its own JVM each time. The output must list sms-scan and then
		// sms-sender-1, each with STOP on its own line.
		run.waitFor(() -> run.run("com.melrebex.magent.InternalCommand", "tasks").matches("(?s).*sms-scan\\.[^\n]*STOP.*sms-sender-1\\.[^\n]*STOP.*"), 30000);
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG) VALUES ('01011112222', 'held')");
		// Leaves a suspended scanner time to pick the row up if it were still running.
		Thread.sleep(8000);
		assertEquals(List.of("1"), query("SELECT TRAN_STATUS FROM EM_TRAN"));
		assertTrue(run.journal("SEND").isEmpty());
		assertFalse(run.journal("AUTH_FAIL").isEmpty());
	}

	@Test(timeout = 120000)
	public void dbPasswordIsEncryptedInConfigIniAndWrittenBackPlain() throws Exception {
		run.startGateway();
		run.startAgent("db_pw_encryption=true");
		String ini = Files.readString(run.ini.toPath());
		// The password must be replaced by encoded characters ending in the fixed marker, and the
		// plain text must be gone from the whole file.
		assertTrue(ini, ini.matches("(?s).*\ndb_connect_pass=[A-Za-z0-9+/=]+\\{@%\\$]\n.*") && !ini.contains("magentpw"));
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG) VALUES ('01011112222', 'encrypted')");
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN").equals(List.of("3")), 30000);
		run.stopAgent();
		// Keeps the encrypted value but turns the flag off, so the next start has to decode it.
		Files.writeString(run.ini.toPath(), ini.replace("db_pw_encryption=true", "db_pw_encryption=false"));
		update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_MSG) VALUES ('01011112222', 'plain')");
		run.launch();
		// launch has already waited for engine start, so the rewrite of config.ini is done by now.
		assertTrue(Files.readString(run.ini.toPath()).contains("\ndb_connect_pass=magentpw\n"));
		// Both rows being reported shows the database login worked with the encrypted and with the
		// plain password.
		run.waitFor(() -> query("SELECT TRAN_STATUS FROM EM_TRAN").equals(List.of("3", "3")), 30000);
	}
}
