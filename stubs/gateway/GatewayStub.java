/*
 * GatewayStub - stand-in for the carrier's SMS/MMS gateway, which cannot be had here.
 *
 * It speaks the two wire protocols as the agent's client code builds them
 * (magent.struct.SMSProtocolController, magent.struct.MMSProtocolController, magent.adapter.*),
 * listens on 127.0.0.1 only, computes ack and report results from each message (no canned answers)
 * and journals every event to a tab-separated file for tests. Not part of the agent build.
 *
 * Run:  java stubs/gateway/GatewayStub.java [file.properties] [key=value ...]   (see README.md)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

	static final String[] KEYS = { "sms.port", "mms.port", "accounts", "charset", "report.delay.ms", "report.ping.ms",
			"report.route", "journal", "max.runtime.s" };
	static final Charset ISO = StandardCharsets.ISO_8859_1;
	static final Pattern VALID = Pattern.compile("01[016789][0-9]{7,8}");
	static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	// index: 0 ok, 1 unknown id, 2 wrong password, 3 malformed
	static final String[] REASON = { "", "unknown id", "wrong password", "protocol error" };
	static final String[] SMS_AUTH = { "00", "97", "98", "99" };
	static final String[] MMS_AUTH = { "100", "201", "202", "300" };
	static final String[] MMS_DESC = { "OK", "UNKNOWN ID", "INVALID PASSWORD", "PROTOCOL ERROR" };

	static final Properties conf = new Properties();
	static final Map<String, String> accounts = new LinkedHashMap<>();
	static final AtomicInteger connSeq = new AtomicInteger(), pingSeq = new AtomicInteger();
	static final Hub hub = new Hub();
	static Charset cs;
	static long reportDelay, pingMs;
	static boolean routeAny;
	static Writer journal;

	public static void main(final String[] args) throws Exception {
		// later wins: -Dkey=value, then the arguments in order (a properties file or key=value)
		for (String k : KEYS) {
			if (System.getProperty(k) != null) conf.setProperty(k, System.getProperty(k));
		}
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq > 0) {
				conf.setProperty(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
			} else {
				try (InputStream in = new FileInputStream(a)) {
					conf.load(in);
				}
			}
		}
		cs = Charset.forName(opt("charset", "EUC-KR"));
		reportDelay = Long.parseLong(opt("report.delay.ms", "1000"));
		pingMs = Long.parseLong(opt("report.ping.ms", "30000"));
		routeAny = opt("report.route", "account").equals("any");
		for (String acc : opt("accounts", "testid:testpw").split(",")) {
			int c = acc.indexOf(':');
			if (c > 0) accounts.put(acc.substring(0, c).trim(), acc.substring(c + 1).trim());
		}
		File jf = new File(opt("journal", "stubs/gateway/run/journal.tsv")).getAbsoluteFile();
		jf.getParentFile().mkdirs();
		journal = new OutputStreamWriter(new FileOutputStream(jf), StandardCharsets.UTF_8);

		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket sms = new ServerSocket(Integer.parseInt(opt("sms.port", "17001")), 50, lo);
		ServerSocket mms = new ServerSocket(Integer.parseInt(opt("mms.port", "17002")), 50, lo);
		accept(sms, "SMS");
		accept(mms, "MMS");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				sms.close();
				mms.close();
				synchronized (GatewayStub.class) {
					journal.close();
				}
			} catch (IOException e) {
				// exiting anyway
			}
		}));
		System.out.println("READY sms=127.0.0.1:" + sms.getLocalPort() + " mms=127.0.0.1:" + mms.getLocalPort());
		System.out.flush();
		long max = Long.parseLong(opt("max.runtime.s", "0"));
		if (max > 0) {
			Thread.sleep(max * 1000);
			System.exit(0);
		}
		Thread.currentThread().join();
	}

	static String opt(final String key, final String def) {
		return conf.getProperty(key, def).trim();
	}

	static void accept(final ServerSocket ss, final String proto) {
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					daemon(new Conn(proto, ss.accept()));
				} catch (IOException e) {
					// closed on shutdown
				}
			}
		});
	}

	static void daemon(final Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** ts_ms proto conn_id account role event key name=value... (tab, CR, LF and % percent-encoded) */
	static synchronized void log(final Conn c, final String event, final String key, final String... kv) {
		StringBuilder b = new StringBuilder().append(System.currentTimeMillis()).append('\t').append(c.proto).append('\t')
				.append(c.id).append('\t').append(esc(c.account)).append('\t').append(c.role).append('\t').append(event)
				.append('\t').append(esc(key));
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append('\t').append(kv[i]).append('=').append(esc(kv[i + 1]));
		}
		try {
			journal.write(b.append('\n').toString());
			journal.flush();
		} catch (IOException e) {
			// journal closed on shutdown
		}
	}

	static String esc(final String s) {
		return s.replace("%", "%25").replace("\t", "%09").replace("\r", "%0D").replace("\n", "%0A");
	}

	/** 0 ok, 1 unknown id, 2 wrong password; SMS compares the credentials cut to 10 bytes as the client sends them */
	static int check(final String id, final String pw, final int cut) {
		for (Map.Entry<String, String> a : accounts.entrySet()) {
			if (cut(a.getKey(), cut).equals(id)) return cut(a.getValue(), cut).equals(pw) ? 0 : 2;
		}
		return 1;
	}

	static String cut(final String s, final int n) {
		byte[] b = s.getBytes(cs);
		return n > 0 && b.length > n ? new String(b, 0, n, cs) : s;
	}

	static String telco(final String d) {
		if (d.startsWith("011") || d.startsWith("017")) return "SKT";
		if (d.startsWith("016") || d.startsWith("018")) return "KTF";
		if (d.startsWith("019")) return "LGT";
		if (d.startsWith("010")) return new String[] { "SKT", "KTF", "LGT" }[(d.charAt(d.length() - 1) - '0') % 3];
		return "ETC";
	}

	/** field bytes up to the NUL padding, decoded with the configured charset */
	static String str(final byte[] b, final int off, final int len) {
		int end = off + len;
		while (end > off && b[end - 1] == 0) end--;
		return new String(b, off, end - off, cs);
	}

	static int num(final byte[] b, final int off, final int len) {
		try {
			return Integer.parseInt(new String(b, off, len, ISO).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** SMS frame header: type and body length as ASCII digits, NUL padded to 2 and 4 bytes */
	static byte[] hdr(final int type, final int len) {
		byte[] h = new byte[6], t = String.valueOf(type).getBytes(ISO), l = String.valueOf(len).getBytes(ISO);
		System.arraycopy(t, 0, h, 0, t.length);
		System.arraycopy(l, 0, h, 2, l.length);
		return h;
	}

	static byte[] pad(final String s, final int n) {
		byte[] b = new byte[n], v = s.getBytes(ISO);
		System.arraycopy(v, 0, b, 0, Math.min(n, v.length));
		return b;
	}

	static final class Report {
		final String proto, account, key, shown, code, desc, telco;
		long due;

		Report(final String proto, final String account, final String key, final String shown, final String code,
				final String desc, final String telco) {
			this.proto = proto;
			this.account = account;
			this.key = key;
			this.shown = shown;
			this.code = code;
			this.desc = desc;
			this.telco = telco;
		}

		String queue() {
			return routeAny ? proto : proto + '\t' + account;
		}
	}

	/** pending reports per protocol (and account), and the keys already accepted */
	static final class Hub {
		final Map<String, Deque<Report>> queues = new HashMap<>();
		final Set<String> seen = new HashSet<>();

		synchronized boolean add(final Report r) {
			if (!seen.add(r.proto + '\t' + r.account + '\t' + r.key)) return false;
			r.due = System.currentTimeMillis() + reportDelay;
			queues.computeIfAbsent(r.queue(), k -> new ArrayDeque<>()).addLast(r);
			notifyAll();
			return true;
		}

		synchronized void requeue(final Report r) {
			r.due = 0;
			queues.computeIfAbsent(r.queue(), k -> new ArrayDeque<>()).addFirst(r);
			notifyAll();
		}

		synchronized Report take(final String queue, final long timeout) throws InterruptedException {
			for (long end = System.currentTimeMillis() + timeout;;) {
				Deque<Report> d = queues.computeIfAbsent(queue, k -> new ArrayDeque<>());
				long now = System.currentTimeMillis(), until = d.isEmpty() ? end : Math.min(end, d.peekFirst().due);
				if (!d.isEmpty() && d.peekFirst().due <= now) return d.pollFirst();
				if (until <= now) return null;
				wait(until - now);
			}
		}
	}

	static final class Bad extends Exception {
		Bad(final String text) {
			super(text);
		}
	}

	static final class Part {
		String type = "", svc = "", seq = "", name = "";
		byte[] data;
	}

	/** one accepted connection; the role (S send, R report) is known after auth */
	static final class Conn implements Runnable {
		final String proto;
		final int id = connSeq.incrementAndGet();
		final Socket s;
		InputStream in;
		OutputStream out;
		String account = "", role = "", why = "eof";
		Report inflight;

		Conn(final String proto, final Socket s) {
			this.proto = proto;
			this.s = s;
		}

		public void run() {
			try {
				in = new BufferedInputStream(s.getInputStream());
				out = new BufferedOutputStream(s.getOutputStream());
				log(this, "CONNECT", "", "peer", String.valueOf(s.getPort()));
				if (proto.equals("SMS")) {
					sms();
				} else {
					mms();
				}
			} catch (Bad e) {
				log(this, "PROTOCOL_ERROR", "", "text", e.getMessage());
				why = "protocol error";
			} catch (EOFException e) {
				why = "eof";
			} catch (Exception e) {
				why = e.toString();
			} finally {
				if (inflight != null) {
					hub.requeue(inflight);
					log(this, "REPORT_REQUEUED", inflight.shown);
				}
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
				log(this, "CLOSE", "", "reason", why);
			}
		}

		byte[] read(final int n) throws IOException {
			byte[] b = in.readNBytes(n);
			if (b.length < n) throw new EOFException();
			return b;
		}

		void write(final byte[]... parts) throws IOException {
			for (byte[] p : parts) out.write(p);
			out.flush();
		}

		void offer(final String key, final String shown, final String code, final String desc, final String digits) {
			if (!hub.add(new Report(proto, account, key, shown, code, desc, telco(digits)))) log(this, "DUPLICATE", shown);
		}

		// ---- SMS: fixed frames, 6-byte header "<type>\0<length>\0.." ----

		void sms() throws Exception {
			byte[] h = read(6);
			int chk = 3;
			if (num(h, 0, 2) == 1 && num(h, 2, 4) == 41) {
				byte[] b = read(41);
				account = str(b, 0, 10).trim();
				role = b[40] == 'S' ? "S" : b[40] == 'R' ? "R" : "";
				chk = role.isEmpty() ? 3 : check(account, str(b, 10, 10).trim(), 10);
				if (chk == 0) log(this, "AUTH_OK", "", "os", str(b, 20, 10).trim(), "ver", str(b, 30, 10).trim());
			}
			write(hdr(2, 2), SMS_AUTH[chk].getBytes(ISO));
			if (chk != 0) {
				log(this, "AUTH_FAIL", "", "reason", REASON[chk], "code", SMS_AUTH[chk]);
				why = "auth fail";
				return;
			}
			if (role.equals("R")) {
				reportLoop();
				return;
			}
			while (true) {
				h = read(6);
				int type = num(h, 0, 2), len = num(h, 2, 4);
				if (type == 3 && len == 224) {
					smsSend(read(224));
				} else if (type == 7 && len == 18) {
					read(18);
					log(this, "PING_RX", "");
					write(hdr(8, 18), new byte[16], "00".getBytes(ISO));
				} else {
					throw new Bad("unexpected frame type " + type + " length " + len);
				}
			}
		}

		/** body offsets: serial 0, phone 16, callback 32, url flag 48, message 52..138, reserve 138..224 */
		void smsSend(final byte[] b) throws IOException {
			String serial = str(b, 0, 16).trim(), phone = str(b, 16, 16).trim(), msg = str(b, 52, 86);
			String digits = phone.replaceAll("[^0-9]", "");
			log(this, "SEND", serial, "phone", phone, "callback", str(b, 32, 16).trim(), "url", String.valueOf((char) b[48]),
					"msg_len", String.valueOf(msg.getBytes(cs).length), "msg", msg, "reserve", str(b, 138, 86));
			String ack = serial.isBlank() || phone.isBlank() ? "10" : "00";
			if (ack.equals("00")) {
				String code = !VALID.matcher(digits).matches() ? "11" : msg.isBlank() ? "12" : digits.endsWith("0000") ? "13" : "00";
				offer(new String(b, 0, 16, ISO), serial, code, "", digits);
			}
			write(hdr(4, 18), Arrays.copyOf(b, 16), ack.getBytes(ISO));
			log(this, "ACK_TX", serial, "code", ack);
		}

		/** pushes due reports, pings when idle; both need the client's answer before going on */
		void reportLoop() throws Exception {
			s.setSoTimeout((int) Math.max(pingMs, 10000));
			while (true) {
				Report r = inflight = hub.take(proto + (routeAny ? "" : "\t" + account), pingMs);
				if (r == null) {
					String key = proto.equals("SMS") ? "" : "SP" + pingSeq.incrementAndGet();
					log(this, "PING_TX", key);
					if (proto.equals("SMS")) {
						write(hdr(7, 18), new byte[16], "00".getBytes(ISO));
						expect(read(24), 8, null, null);
					} else {
						reply("BEGIN PING", "KEY", key);
						expect("BEGIN PONG", key, null);
					}
					log(this, "PONG_RX", key);
				} else {
					String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					log(this, "REPORT_TX", r.shown, "code", r.code, "telco", r.telco, "time", time);
					if (proto.equals("SMS")) {
						write(hdr(5, 42), r.key.getBytes(ISO), pad(r.telco, 8), pad(time, 16), r.code.getBytes(ISO));
						expect(read(24), 6, r.key, r.code);
					} else {
						reply("BEGIN REPORT", "KEY", r.key, "CODE", r.code, "TIME", time, "DESC", r.desc, "NET", r.telco);
						expect("BEGIN ACK", r.key, "100");
					}
					inflight = null;
					log(this, "REPORT_ACKED", r.shown);
				}
			}
		}

		void expect(final byte[] a, final int type, final String key, final String code) throws Bad {
			if (num(a, 0, 2) != type || num(a, 2, 4) != 18
					|| key != null && !(new String(a, 6, 16, ISO).equals(key) && new String(a, 22, 2, ISO).equals(code))) {
				throw new Bad("unexpected reply " + new String(a, ISO).replace('\0', '.'));
			}
		}

		// ---- MMS: CRLF text messages "BEGIN <CMD>", KEY:VALUE lines, "END" ----

		String line() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n';) {
				if (c < 0) throw new EOFException();
				if (c != '\r') b.write(c);
			}
			return b.toString(cs);
		}

		/** KEY:VALUE lines up to END, split at the first colon */
		Map<String, String> fields() throws IOException, Bad {
			Map<String, String> m = new LinkedHashMap<>();
			for (String l; !(l = line()).trim().equalsIgnoreCase("END");) {
				int c = l.indexOf(':');
				if (c < 0) throw new Bad("unexpected line " + l);
				m.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
			}
			return m;
		}

		/** values must hold no colon and no line break: the client splits at every colon */
		void reply(final String command, final String... kv) throws IOException {
			StringBuilder b = new StringBuilder(command).append("\r\n");
			for (int i = 0; i + 1 < kv.length; i += 2) {
				b.append(kv[i]).append(':').append(kv[i + 1]).append("\r\n");
			}
			write(b.append("END\r\n").toString().getBytes(cs));
		}

		void expect(final String command, final String key, final String code) throws IOException, Bad {
			String c = line().trim();
			Map<String, String> m = fields();
			if (!c.equalsIgnoreCase(command) || !key.trim().equals(m.get("KEY")) || code != null && !code.equals(m.get("CODE"))) {
				throw new Bad("unexpected reply " + c + " " + m);
			}
		}

		void mms() throws Exception {
			Map<String, String> m = new HashMap<>();
			try {
				if (line().trim().equalsIgnoreCase("BEGIN CONNECT")) m = fields();
			} catch (Bad e) {
				// malformed: answered with 300 below
			}
			String id = m.get("ID"), pw = m.get("PASSWORD"), rep = m.get("REPORT");
			int chk = id == null || pw == null || m.get("VERSION") == null || !("Y".equals(rep) || "N".equals(rep)) ? 3
					: check(id, pw, 0);
			account = id == null ? "" : id;
			role = "N".equals(rep) ? "S" : "Y".equals(rep) ? "R" : "";
			reply("BEGIN ACK", "CODE", MMS_AUTH[chk], "DESC", MMS_DESC[chk]);
			if (chk != 0) {
				log(this, "AUTH_FAIL", "", "reason", REASON[chk], "code", MMS_AUTH[chk]);
				why = "auth fail";
				return;
			}
			log(this, "AUTH_OK", "", "version", m.get("VERSION"));
			if (role.equals("R")) {
				reportLoop();
				return;
			}
			while (true) {
				String cmd = line().trim();
				if (cmd.equalsIgnoreCase("BEGIN PING")) {
					String key = fields().getOrDefault("KEY", "");
					log(this, "PING_RX", key);
					reply("BEGIN PONG", "KEY", key);
				} else if (cmd.equalsIgnoreCase("BEGIN MMSSEND")) {
					mmsSend();
				} else {
					throw new Bad("unexpected command " + cmd);
				}
			}
		}

		/** header lines up to an empty line, then MDATA: body lines up to END */
		void mmsSend() throws IOException {
			Map<String, String> h = new LinkedHashMap<>();
			for (String l; !(l = line()).isEmpty();) {
				int c = l.indexOf(':');
				if (c >= 0) {
					h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
				} else if (l.trim().matches("[0-9]{8}")) {
					// 001 msgSendCrypt: "<%08d length>", base64(AES(message)), END; AES is not done here
					while (!line().trim().equals("END"));
					log(this, "PROTOCOL_ERROR", "", "text", "encrypted mode unsupported");
					reply("BEGIN ACK", "KEY", "", "CODE", "300", "DESC", "ENCRYPTED MODE UNSUPPORTED");
					log(this, "ACK_TX", "", "code", "300");
					return;
				}
			}
			List<String> body = new ArrayList<>();
			for (String l; !(l = line()).equals("END");) {
				while (l.startsWith("MDATA:")) l = l.substring(6);
				body.add(l);
			}
			String key = h.getOrDefault("KEY", "");
			List<Part> parts = mime(body);
			List<String> kv = new ArrayList<>();
			h.forEach((k, v) -> Collections.addAll(kv, k, v));
			Collections.addAll(kv, "parts", parts == null ? "-1" : String.valueOf(parts.size()));
			log(this, "SEND", key, kv.toArray(new String[0]));
			for (Part p : parts == null ? List.<Part>of() : parts) {
				log(this, "PART", key, "seq", p.seq, "type", p.type, "svc", p.svc, "name", p.name, "bytes",
						String.valueOf(p.data == null ? -1 : p.data.length), "text",
						p.type.equalsIgnoreCase("TXT") && p.data != null ? new String(p.data, cs) : "", "sha256", sha256(p.data));
			}
			boolean ok = !key.isEmpty() && parts != null;
			if (ok) {
				String digits = h.getOrDefault("RECEIVER", "").replaceAll("[^0-9]", "");
				int cnt;
				try {
					cnt = Integer.parseInt(h.getOrDefault("CONTENTCNT", ""));
				} catch (NumberFormatException e) {
					cnt = -1;
				}
				boolean empty = parts.isEmpty() || parts.stream().anyMatch(p -> p.data == null || p.data.length == 0);
				String[] res = !VALID.matcher(digits).matches() ? new String[] { "2001", "INVALID RECEIVER" }
						: parts.size() != cnt ? new String[] { "2002", "CONTENT COUNT MISMATCH" }
						: empty ? new String[] { "2003", "EMPTY OR BAD CONTENT" }
						: digits.endsWith("0000") ? new String[] { "2004", "UNREACHABLE" } : new String[] { "1000", "SUCCESS" };
				offer(key, key, res[0], res[1], digits);
			}
			reply("BEGIN ACK", "KEY", key, "CODE", ok ? "100" : "300", "DESC", ok ? "ACCEPTED" : "INVALID REQUEST");
			log(this, "ACK_TX", key, "code", ok ? "100" : "300");
		}

		/** multipart body: parts between "--boundary" lines, headers, blank line, base64; null if not parseable */
		List<Part> mime(final List<String> body) {
			String delim = null;
			int i = 0;
			for (; i < body.size() && !body.get(i).isEmpty(); i++) {
				Matcher x = BOUNDARY.matcher(body.get(i));
				if (x.find()) delim = "--" + x.group(1);
			}
			if (delim == null) return null;
			List<Part> parts = new ArrayList<>();
			Part p = null;
			StringBuilder data = new StringBuilder();
			boolean head = false;
			for (; i < body.size(); i++) {
				String l = body.get(i);
				if (l.trim().equals(delim) || l.trim().equals(delim + "--")) {
					if (p != null) p.data = decode(data.toString());
					if (l.trim().equals(delim + "--")) return parts;
					parts.add(p = new Part());
					data.setLength(0);
					head = true;
				} else if (p != null && head) {
					int c = l.indexOf(':');
					String n = c < 0 ? "" : l.substring(0, c).trim().toLowerCase(), v = c < 0 ? "" : l.substring(c + 1).trim();
					head = !l.isEmpty();
					if (n.equals("content-type")) {
						p.type = v.split(";")[0].trim();
						Matcher nm = NAME.matcher(v);
						if (nm.find()) p.name = nm.group(1);
					} else if (n.equals("content-svc")) {
						p.svc = v;
					} else if (n.equals("content-seq")) {
						p.seq = v.replace(";", "").trim();
					}
				} else if (p != null) {
					data.append(l);
				}
			}
			return null;
		}

		/** hex SHA-256 of the decoded part, so that a test can compare it with the file it stored; empty for bad base64 */
		static String sha256(final byte[] data) {
			try {
				return data == null ? "" : HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		static byte[] decode(final String s) {
			try {
				return Base64.getMimeDecoder().decode(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
