package com.melrebex.magent;

import static com.melrebex.broker.TestSupport.JAVA;
import static org.junit.Assert.fail;

import com.melrebex.broker.TestSupport;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test helper: runs the gateway stand-in (stubs/gateway) and the agent (Main)
 * as their own processes, as a user does, against MariaDB on 127.0.0.1 (the
 * database of -Dtest.db, default magent, emptied at the start).
 */
final class AgentRun implements Closeable {

	static final String	DB		= System.getProperty("test.db", "magent");

	final File			dir;
	final File			ini;
	/**
	 * Set from the stub's READY line by startGateway, so startGateway must run before startAgent.
	 */
	int					smsPort, mmsPort;
	final int			adminPort;
	Process				gateway, agent;
	/** JVM options and main class of the agent's start */
	String[]			command	= { "com.melrebex.magent.Main" };

	AgentRun() throws Exception {
		dir = Files.createTempDirectory("magent").toFile();
		ini = new File(dir, "config.ini");
		// Chosen before the agent starts, because config.ini names it and the tests connect to it.
		adminPort = TestSupport.freePort();
		// Drops every table, so that each test's first agent start creates the tables afresh.
		try (Connection con = db(); Statement st = con.createStatement()) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery("SHOW TABLES")) {
				while (rs.next())
					tables.add(rs.getString(1));
			}
			for (String t : tables)
				st.execute("DROP TABLE " + t);
		}
	}

	static Connection db() throws Exception {
		// The same database and credentials are written into config.ini.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, "magent", "magentpw");
	}

	/** Starts the gateway stand-in on free ports; options are its key=value arguments. */
	void startGateway(String... options) throws Exception {
		// Port 0 lets the system pick free ports; the real ports are read back from the READY
		// line. The given options are appended after these defaults.
		List<String> cmd = new ArrayList<String>(List.of(JAVA, new File("stubs/gateway/GatewayStub.java").getAbsolutePath(),
				"sms.port=0", "mms.port=0", "report.delay.ms=300", "report.ping.ms=2000", "max.runtime.s=600",
				"journal=" + new File(dir, "journal.tsv")));
		cmd.addAll(List.of(options));
		File out = new File(dir, "gateway.out");
		gateway = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		Pattern ready = Pattern.compile("READY sms=[^:]+:(\\d+) mms=[^:]+:(\\d+)");
		waitFor(() -> ready.matcher(Files.readString(out.toPath())).find(), 30000);
		// The lambda's match is not kept, so the output is matched again here.
		Matcher m = ready.matcher(Files.readString(out.toPath()));
		m.find();
		smsPort = Integer.parseInt(m.group(1));
		mmsPort = Integer.parseInt(m.group(2));
	}

	/**
	 * Writes config.ini (this machine's settings, then the given key=value
	 * lines) and starts the agent in its own JVM.
	 */
	void startAgent(String... settings) throws Exception {
		try (FileWriter w = new FileWriter(ini, StandardCharsets.ISO_8859_1)) {
			// Sending and reports use the same stub port, for SMS and for MMS alike.
			w.write("db_connect_url=jdbc:mysql://127.0.0.1:3306/" + DB + "\ndb_connect_user=magent\ndb_connect_pass=magentpw\n"
					+ "sms_service=true\nsms_gw_host=127.0.0.1\nsms_gw_send_port=" + smsPort + "\nsms_gw_report_port=" + smsPort
					+ "\nsms_gw_auth_id1=testid\nsms_gw_auth_password1=testpw\n"
					+ "mms_gw_host=127.0.0.1\nmms_gw_send_port=" + mmsPort + "\nmms_gw_report_port=" + mmsPort
					+ "\nadmin_port=" + adminPort + "\nlog_dir=" + new File(dir, "logs") + "\n");
			// the migrations half an hour away, so that none moves a test's rows mid-test (a test's own line wins)
			int minute = (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60;
			// Example: a start at minute 45 sets both migrations to minute 15.
			w.write("sms_migration_minute=" + minute + "\nmms_migration_minute=" + minute + "\n");
			for (String s : settings)
				w.write(s + "\n");
		}
		launch();
	}

	/**
	 * Starts the agent (again) with config.ini as it is; waits for this start's
	 * "engine start", then until its admin console takes connections (bound on
	 * another thread, maybe after "engine start").
	 */
	void launch() throws Exception {
		// Deleting the old log means the wait below sees only this start's "engine start", not an
		// earlier one.
		new File(dir, "logs/magent.log").delete();
		agent = start("agent.out", command);
		waitFor(() -> log().contains("engine start"), 60000);
		// Polls with a plain connect until the console accepts connections.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", adminPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 60000);
	}

	/** Starts java with this config.ini and the arguments (JVM options, main class, its arguments) in dir. */
	Process start(String out, String... args) throws IOException {
		// Every JVM started here reads this config.ini, including InternalCommand.
		List<String> cmd = new ArrayList<String>(List.of("-Dconfig.path=" + ini));
		cmd.addAll(List.of(args));
		return TestSupport.java(cmd.toArray(new String[0])).directory(dir).redirectOutput(new File(dir, out)).start();
	}

	/** Runs java as {@link #start} to its end (at most 60 s); returns its output. */
	String run(String... args) throws Exception {
		Process p = start("run.out", args);
		// After 60 s the process is killed; the output written up to then is still returned.
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		// Each run overwrites run.out.
		return Files.readString(new File(dir, "run.out").toPath(), StandardCharsets.ISO_8859_1);
	}

	void stopAgent() throws InterruptedException {
		agent.destroy();
		// Waits for the exit, so that a following launch does not meet the old process or its
		// admin port.
		agent.waitFor();
	}

	String log() throws IOException {
		File f = new File(dir, "logs/magent.log");
		// An empty string while the log does not exist, so the waits on its content just keep
		// polling.
		return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
	}

	/** @return the journal lines of the gateway stand-in with the event, split into fields */
	List<String[]> journal(String event) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, "journal.tsv").toPath())) {
			String[] f = line.split("\t");
			// Field 5 holds the event; shorter lines are skipped.
			if (f.length > 5 && f[5].equals(event))
				list.add(f);
		}
		return list;
	}

	/** Waits until the condition holds; fails with the agent's output after the time. */
	void waitFor(Callable<Boolean> cond, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!cond.call()) {
			// Fails early once the agent has died. The condition is checked once more first,
			// because it may have turned true just before the exit, as after kill.
			if (System.currentTimeMillis() > end || agent != null && !agent.isAlive() && !cond.call()) {
				File out = new File(dir, "agent.out");
				fail("timed out; agent log:\n" + log() + (out.exists() ? Files.readString(out.toPath()) : ""));
			}
			Thread.sleep(200);
		}
	}

	public void close() {
		// Both processes are ended and waited for before their directory is deleted.
		for (Process p : new Process[] { agent, gateway }) {
			if (p != null) {
				p.destroyForcibly();
				try {
					p.waitFor();
				} catch (InterruptedException e) {
				}
			}
		}
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse order deletes contents before directories. Failures are ignored.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
		}
	}
}
