/*
 * Speaks a line-based text protocol over a caller-supplied input and output stream pair. Each
 * command is a BEGIN line, then NAME:value lines, then END, and each reply is parsed back the same
 * way into the caller's map. setStream must come first. After it, auth, ping, msgSend,
 * msgSendCrypt and msgReport each write their command and then block in receive until the peer's
 * reply ends. They all share one buffer, the base64 encoder that writes into it and the
 * MDATA-prefixing stream, which is why these exchanges are synchronized on the instance.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.encode.AESEncryption;
import com.melrebex.broker.util.encode.BASE64EncodeOutputStream;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ProtocolInvalidException;
import com.melrebex.magent.config.MagentConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MMSProtocolController {

	/**
	 * Message bundle that supplies the text of thrown exceptions and of the send acknowledgement
	 * log line.
	 */
	private static final MessageResource resource = MessageResource.getResource(MMSProtocolController.class);
	/**
	 * Gets one info line per acknowledged send, with the tran_pr, the reply fields and two elapsed
	 * times; msgSendCrypt also logs its encoded block here at debug level.
	 */
	private static final Logger logger_send = Logger.getLogger("mms_send");
	/**
	 * Wire trace, written only while DebugEchoEvent.isEnable() is true.
	 */
	private static final Logger comm = Logger.getLogger("mms.comm.debug");

	/**
	 * Each call builds a separate controller with its own buffers, so callers do not share state;
	 * setStream must still be called on it before any exchange.
	 */
	public static final MMSProtocolController getInstance() {
		return new MMSProtocolController();
	}

	/**
	 * Shared scratch area: outgoing commands are staged here, and receiveLine resets and reuses it
	 * for incoming bytes, so every command is written to out before its reply is read.
	 */
	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Base64 encoder whose output lands in buffer, so encoded content appears in buffer right
	 * after the header bytes already written there.
	 */
	final BASE64EncodeOutputStream encode = BASE64EncodeOutputStream.getInstance(buffer, 200);
	/**
	 * Both streams stay null until setStream; any exchange before that fails with a
	 * NullPointerException on first use.
	 */
	InputStream in = null;
	OutputStream out = null;
	/**
	 * Copies bytes to out with an MDATA: prefix on every line; used for the body of msgSend.
	 */
	final HeadAppendOutputStream hos = new HeadAppendOutputStream();

	private MMSProtocolController() {
		super();
	}

	/**
	 * Stores the pair without checks; a later call switches all following exchanges to the new
	 * streams.
	 */
	public final void setStream(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * The whole login command (BEGIN CONNECT, ID, PASSWORD, REPORT, VERSION, END) is assembled in
	 * buffer and written in one go, then the reply is read and must carry CODE 100, compared
	 * ignoring case, or AuthFailException is raised with the reply's DESC or "NO DESC".
	 */
	public final synchronized void auth(AuthStruct struct, java.util.Map<String, String> map, boolean receipt) throws IOException {
		byte[] ID = struct.getId();
		byte[] PASSWD = struct.getPass();
		byte[] version = struct.getVer();
		// Clears any bytes left in buffer by an earlier receiveLine so they do not leak into the
		// login command.
		buffer.reset();
		buffer.write(MMS_LOGIN_COMMAND);
		send(buffer, SHORT_IDX_ID, ID);
		send(buffer, SHORT_IDX_PASSWORD, PASSWD);
		send(buffer, SHORT_IDX_REPORT, receipt ? 'N' : 'Y');
		send(buffer, SHORT_IDX_VERSION, version);
		buffer.write(MMS_COMMAND_END);
		if (DebugEchoEvent.isEnable())
			comm.debug(">>" + buffer.toString());
		buffer.writeTo(out);
		out.flush();
		{
			// Clearing the map keeps keys from an earlier reply from being mistaken for this one;
			// retryCnt 0 means the first end-of-stream raises EOFException instead of waiting.
			map.clear();
			receive(map, 0, 0L);
			String code = map.get(STR_IDX_CODE);
			if (!code.equalsIgnoreCase("100")) {
				String desc = map.get(STR_IDX_DESC);
				throw new AuthFailException(resource.getBundle("auth.protocol.error", code, (desc == null) ? "NO DESC" : desc));
			}
		}
	}

	/**
	 * The ping block is complete in MMS_PING_COMMAND, so it is written straight to out without
	 * using buffer; the reply's KEY is read only for the debug trace.
	 */
	public final synchronized void ping(java.util.Map<String, String> map) throws IOException {
		if (DebugEchoEvent.isEnable())
			comm.debug(">>" + new String(MMS_PING_COMMAND));
		out.write(MMS_PING_COMMAND);
		out.flush();
		map.clear();
		receive(map, 0, 0);
		if (DebugEchoEvent.isEnable()) {
			String str = map.get(STR_IDX_KEY);
			comm.debug("receve key:" + str);
		}
	}

	/**
	 * Runs in three phases: header fields are built in buffer and flushed; each content part is
	 * built in buffer and copied to out through hos with MDATA: prefixes; then the closing
	 * boundary and END are sent and the reply is read with the caller's retry settings and logged
	 * with send and round-trip times.
	 */
	public final synchronized void msgSend(MMSSendStruct struct, java.util.Map<String, String> map, int retryCnt, long delay) throws Exception {
		buffer.reset();
		String tran_pr = struct.getTranPr();
		if (DebugEchoEvent.isEnable())
			comm.debug("send ready >> " + tran_pr);
		ArrayList<MMSSendStruct.ContentInfo> list = struct.getContents();
		long startTime = System.currentTimeMillis();
		// AES mode is on only when the config value mms.encryptType equals aes_base64, ignoring
		// case; the default "false" keeps every field and part in plain base64.
		boolean bAESEncryption = MagentConfig.getProperty("mms.encryptType", "false").equalsIgnoreCase("aes_base64");
		// HEADER PART
		buffer.write(MMS_SEND_COMMAND);
		send(buffer, SHORT_IDX_KEY, struct.getTranPr());
		send(buffer, SHORT_IDX_EXTEND, struct.getExtend());
		send(buffer, SHORT_IDX_SUBJECT, struct.getSubject());
		String tmpPhone = struct.getPhone();
		String tmpCallback = PhoneNumber.filter(struct.getCallback());
		// A receiver longer than 12 characters keeps only its first 12, e.g. "0101234567890" (13)
		// is sent as "010123456789".
		if (struct.getPhone().length() > 12)
			tmpPhone = struct.getPhone().substring(0, 12);
		if (PhoneNumber.filter(struct.getCallback()).length() > 12)
			tmpCallback = struct.getCallback().substring(0, 12);
		// In AES mode encode is passed, so the receiver is encrypted and base64-written through
		// encode into buffer, landing between "RECEIVER:" and the line end because out here is
		// that same buffer.
		send(buffer, SHORT_IDX_RECEIVER, tmpPhone, (bAESEncryption) ? encode : null);
		send(buffer, SHORT_IDX_SENDER, tmpCallback);
		// CONTENTCNT must match the number of parts the body loop below writes, since both come
		// from the same list.
		send(buffer, SHORT_IDX_CONTENTCNT, String.valueOf(list.size()));
		send(buffer, SHORT_IDX_PSKTYN, struct.isSkt() ? "Y" : "N");
		send(buffer, SHORT_IDX_PKTFYN, struct.isKtf() ? "Y" : "N");
		send(buffer, SHORT_IDX_PLGTYN, struct.isLgt() ? "Y" : "N");
		send(buffer, SHORT_IDX_TEXTCNT, String.valueOf(struct.getTextCnt()));
		send(buffer, SHORT_IDX_IMGCNT, String.valueOf(struct.getImgCnt()));
		send(buffer, SHORT_IDX_AUDCNT, String.valueOf(struct.getAudCnt()));
		send(buffer, SHORT_IDX_MPCNT, String.valueOf(struct.getMpCnt()));
		send(buffer, SHORT_IDX_BCASTCNT, String.valueOf(0));
		// Extend option
		send(buffer, SHORT_IDX_SENDER_KEY, String.valueOf(struct.getSenderKey()));
		send(buffer, SHORT_IDX_TMPL_CD, String.valueOf(struct.getTmplCd()));
		// AES 값 길이
		if (bAESEncryption) {
			send(buffer, SHORT_IDX_MSG_ORG_SIZE, String.valueOf(struct.getMessage().getBytes().length));
			send(buffer, SHORT_IDX_PHONE_SIZE, String.valueOf(struct.getPhone().getBytes().length));
		}
		send(buffer, SHORT_IDX_BUTTON, struct.getButton());
		send(buffer, SHORT_IDX_ADFLAG, struct.getAdflag());
		send(buffer, SHORT_IDX_WIDE, struct.getWide());
		send(buffer, SHORT_IDX_IMG_LINK, String.valueOf(struct.getImgLink()));
		send(buffer, SHORT_IDX_USER_KEY, String.valueOf(struct.getUserKey()));
		send(buffer, SHORT_IDX_MSG_GRP_CD, String.valueOf(struct.getMsgGrpCd()));
		// An empty line ends the header section; buffer is sent and flushed here so the body can
		// reuse it.
		buffer.write(Constant.NEW_LINE_BYTES);
		buffer.writeTo(out);
		out.flush();
		// END HEADER PART
		// CONTENT PART
		buffer.reset();
		// BODY_START stays in buffer and goes out with the first part, so the MIME header lines
		// also get the MDATA: prefix.
		buffer.write(BODY_START);
		for (int i = 0; i < list.size(); i++) {
			MMSSendStruct.ContentInfo info = list.get(i);
			// contentsToStream leaves one full part, headers plus base64 data, in buffer;
			// hos.reset makes the first byte copied get the MDATA: prefix.
			contentsToStream(info, buffer, encode, bAESEncryption);
			hos.reset();
			buffer.writeTo(hos);
			out.flush();
			// Resetting after each part keeps only one part in memory and stops it being sent
			// twice.
			buffer.reset();
		}
		// The closing delimiter is BOUNDARY plus "--", and it also goes through hos so it carries
		// the prefix like the parts.
		buffer.write(BOUNDARY);
		buffer.write(BOUNDARY_APPEND);
		buffer.write(Constant.NEW_LINE_BYTES);
		hos.reset();
		buffer.writeTo(hos);
		buffer.reset();
		// Written straight to out, without prefix, so the empty line and END terminate the command
		// rather than appearing as MDATA data.
		out.write(Constant.NEW_LINE_BYTES);
		out.write(MMS_COMMAND_END);
		out.flush();
		// Measured from startTime, taken before the header was built, so it covers building and
		// writing the whole message.
		String delaySend = String.valueOf((System.currentTimeMillis() - startTime));
		// END CONTENT PART
		// REPORT PART
		{
			// Waits for the acknowledgement with the caller's retry budget; the logged KEY, CODE
			// and DESC are trimmed values from that reply.
			receive(map, retryCnt, delay);
			String delayReceive = String.valueOf((System.currentTimeMillis() - startTime));
			String key = StringUtils.trim(map.get(STR_IDX_KEY));
			String code = StringUtils.trim(map.get(STR_IDX_CODE));
			String desc = StringUtils.trim(map.get(STR_IDX_DESC));
			logger_send.info(resource.getBundle("msg.send.ack", tran_pr, key, code, desc, delaySend, delayReceive));
		}
		// END REPORT PART
	}

	// REPORT인 경우 true, PING인 경우 false 리턴
	public synchronized boolean msgReport(MMSReportBuffer result, java.util.Map<String, String> map, int retryCnt, long delay) throws Exception {
		// HEAD PART
		{
			map.clear();
			// The first line of the incoming block decides the answer; each answer echoes the
			// received KEY so the peer can match it, and the report's other fields stay in map for
			// the caller.
			String command = receive(map, retryCnt, delay);
			if (command.equalsIgnoreCase("BEGIN REPORT")) {
				String keyStr = (String) map.get(STR_IDX_KEY);
				buffer.reset();
				buffer.write(MMS_ACK_COMMAND);
				send(buffer, SHORT_IDX_KEY, keyStr);
				// The acknowledgement always reports CODE 100 and closes with END.
				buffer.write(MMS_REPORT_ACK_END);
				buffer.writeTo(out);
				out.flush();
				return true;
			} else if (command.equalsIgnoreCase("BEGIN PING")) {
				String keyStr = (String) map.get(STR_IDX_KEY);
				buffer.reset();
				buffer.write(MMS_PONG_COMMAND);
				send(buffer, SHORT_IDX_KEY, keyStr);
				buffer.write(MMS_COMMAND_END);
				buffer.writeTo(out);
				out.flush();
				return false;
			} else {
				// Any other first line, such as a stray ACK, raises ProtocolInvalidException with
				// the line in the message.
				throw new ProtocolInvalidException(resource.getBundle("invalid.report.command", command));
			}
		}
	}

	/**
	 * Sends the command in three blocks: the BEGIN MMSSEND line alone, then an 8-digit byte length
	 * of the plain payload, then the AES-encrypted, base64-encoded payload followed by an empty
	 * line and END. The payload is the header as NAME:value lines plus the MIME body with every
	 * line prefixed by MDATA:. The reply is handled as in msgSend.
	 */
	public final synchronized void msgSendCrypt(MMSSendStruct struct, java.util.Map<String, String> map, int retryCnt, long delay) throws Exception {
		buffer.reset();
		String tran_pr = struct.getTranPr();
		ArrayList<MMSSendStruct.ContentInfo> list = struct.getContents();
		long startTime = System.currentTimeMillis();
		String temp_recv = new String();

		// HEADER PART
		buffer.write(MMS_SEND_COMMAND);
		// The opening line is flushed on its own before the payload is assembled.
		buffer.writeTo(out); /* 첫번째 전송 블럭 "BEGIN MMSSEND" */
		buffer.reset();
		out.flush();

		// Header fields are built as strings in the same NAME:value layout that send writes, since
		// the whole payload must exist as one string before it is encrypted.
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_KEY, struct.getTranPr());
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_EXTEND, struct.getExtend());
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_SUBJECT, (struct.getSubject()));
		// 번호가 12자리를 넘으면 12자리까지만 전송
		String tmpPhone = struct.getPhone();
		String tmpCallback = PhoneNumber.filter(struct.getCallback());
		if (struct.getPhone().length() > 12)
			tmpPhone = struct.getPhone().substring(0, 12);
		if (PhoneNumber.filter(struct.getCallback()).length() > 12)
			tmpCallback = struct.getCallback().substring(0, 12);

		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_RECEIVER, tmpPhone);
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_SENDER, tmpCallback);
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_CONTENTCNT, String.valueOf(list.size()));

		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_TEXTCNT, String.valueOf(struct.getTextCnt()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_BCASTCNT, String.valueOf(0));
		// Extend option
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_SENDER_KEY, String.valueOf(struct.getSenderKey()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_TMPL_CD, String.valueOf(struct.getTmplCd()));

		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_BUTTON, String.valueOf(struct.getButton()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_ADFLAG, String.valueOf(struct.getAdflag()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_WIDE, String.valueOf(struct.getWide()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_IMG_LINK, String.valueOf(struct.getImgLink()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_USER_KEY, String.valueOf(struct.getUserKey()));
		temp_recv = temp_recv + makeCodeValueMsg(SHORT_IDX_MSG_GRP_CD, String.valueOf(struct.getMsgGrpCd()));
		temp_recv = temp_recv + new String(Constant.NEW_LINE_BYTES);

		// END HEADER PART

		// CONTENT PART
		String args = new String();
		args = args + new String(BODY_START);
		for (int i = 0; i < list.size(); i++) {
			MMSSendStruct.ContentInfo info = list.get(i);
			// Parts are built with AES off; their base64 data passes through encode and is read
			// back out of buffer as text by contentsToString.
			args = args + contentsToString(info, buffer, encode, false);
		}
		args = args + new String(BOUNDARY);
		args = args + new String(BOUNDARY_APPEND);
		args = args + new String(Constant.NEW_LINE_BYTES);
		// Prefixes MDATA: to every line of the body, matching what hos does on the msgSend path.
		args = setMdata(args);
		// END CONTENT PART

		String strSendData = temp_recv + args;
		// Length in default-charset bytes of header plus body, zero-padded to 8 digits, e.g. 1234
		// bytes gives "00001234".
		String dataSize = String.format("%08d", strSendData.getBytes().length);

		buffer.write(dataSize.getBytes());
		buffer.write(Constant.NEW_LINE_BYTES);
		buffer.writeTo(out); /* 두번째 전송 블럭 */
		buffer.reset();
		out.flush();

		AESEncryption aesenc = new AESEncryption();
		// The encrypted payload is written through encode, so its base64 text ends up in buffer,
		// which becomes the third block.
		byte[] aesMsgBytes = aesenc.encrypt(strSendData);
		encode.reset();
		encode.write(aesMsgBytes);
		encode.reset();

		logger_send.debug(buffer.toString());

		buffer.writeTo(out); /* 마지막 세번째 전송 블럭 */
		// The empty line and END follow the encoded payload unprefixed and close the command.
		out.write(Constant.NEW_LINE_BYTES);
		out.write(MMS_COMMAND_END);
		out.flush();
		buffer.reset();
		String delaySend = String.valueOf((System.currentTimeMillis() - startTime));

		// REPORT PART
		{
			// Same acknowledgement handling and log line as msgSend.
			receive(map, retryCnt, delay);
			String delayReceive = String.valueOf((System.currentTimeMillis() - startTime));
			String key = StringUtils.trim(map.get(STR_IDX_KEY));
			String code = StringUtils.trim(map.get(STR_IDX_CODE));
			String desc = StringUtils.trim(map.get(STR_IDX_DESC));
			logger_send.info(resource.getBundle("msg.send.ack", tran_pr, key, code, desc, delaySend, delayReceive));
		}
		// END REPORT PART
	}

	/**
	 * Builds one MIME part as a String for msgSendCrypt. It writes the boundary line, a type
	 * header (0 text, 1 to 3 with the content name between header and tail bytes), the base64
	 * encoding line, Content-Svc by svc 0 to 3, and Content-Seq with a semicolon, then an empty
	 * line, the data and two line ends. An unknown type or svc throws MelrebexException. stream
	 * must be the buffer that base64 writes into, because the encoded data is read back from it.
	 */
	String contentsToString(MMSSendStruct.ContentInfo info, ByteArrayOutputStream stream, BASE64EncodeOutputStream base64, boolean bAESEncryption) throws Exception {
		// TODO : AES 미지원
		String args = new String();
		args = args + new String(BOUNDARY);
		args = args + new String(Constant.NEW_LINE_BYTES);
		switch (info.getType()) {
		case 0:
			args = args + new String(MimeTypeConfig.TXT_ARRAYS);
			break;
		case 1:
			args = args + new String(MimeTypeConfig.IMG_HEADER_ARRAYS);
			args = args + info.getContentName();
			args = args + new String(MimeTypeConfig.IMG_TAIL_ARRAYS);
			break;
		case 2:
			args = args + new String(MimeTypeConfig.SND_HEADER_ARRAYS);
			args = args + info.getContentName();
			args = args + new String(MimeTypeConfig.SND_TAIL_ARRAYS);
			break;
		case 3:
			args = args + new String(MimeTypeConfig.MP_HEADER_ARRAYS);
			args = args + info.getContentName();
			args = args + new String(MimeTypeConfig.MP_TAIL_ARRAYS);
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.content.type", String.valueOf(info.getType())));
		}

		args = args + new String(CONTENT_ENCODING);
		args = args + new String(CONTENT_SVC);
		switch (info.getSvc()) {
		case 0:
			args = args + new String(MimeTypeConfig.ALL_ARRAYS);
			break;
		case 1:
			args = args + new String(MimeTypeConfig.SKT_ARRAYS);
			break;
		case 2:
			args = args + new String(MimeTypeConfig.KTF_ARRAYS);
			break;
		case 3:
			args = args + new String(MimeTypeConfig.LGT_ARRAYS);
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.svc.type", String.valueOf(info.getSvc())));
		}
		args = args + new String(CONTENT_SEQ);
		args = args + info.getContentSeq();
		args = args + (char) ';';
		args = args + new String(Constant.NEW_LINE_BYTES);
		args = args + new String(Constant.NEW_LINE_BYTES);
		switch (info.getType()) {
		case 0:
			if (info.getContentFile() == null) {
				/* AES_ENCODE */
				if (bAESEncryption) {
					AESEncryption aesenc = new AESEncryption();
					byte[] aesMsgBytes = aesenc.encrypt(info.getContentName());
					base64.write(aesMsgBytes);
				} else {
					// Inline text is appended as plain text rather than base64, with CRLF turned
					// into LF so setMdata does not later split the text's own lines into separate
					// MDATA: lines.
					args = args + info.getContentName().replace("\r\n", "\n");
				}
				/* END_AES_ENCODE */
			} else {
				IOUtil.transferFileToStream(info.getContentFile(), base64);
			}
			break;
		case 1:
		case 2:
		case 3:
			if (info.getContentFile() == null) {
				base64.write(MagentConfig.getBytes(info.getContentName()));
			} else {
				IOUtil.transferFileToStream(info.getContentFile(), base64);
			}
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.content.type", String.valueOf(info.getType())));
		}
		// Flushing pushes pending encoder output into stream before stream is read as text.
		base64.flush();
		args = args + stream.toString();
		// Resetting stream leaves it empty, so the next part's data does not include this one's.
		stream.reset();
		args = args + new String(Constant.NEW_LINE_BYTES);
		args = args + new String(Constant.NEW_LINE_BYTES);
		return args;
	}

	/**
	 * Looks up the field name by index in BYTES_ARRAY, e.g. SHORT_IDX_KEY (9) with "T1" gives
	 * "KEY:T1" plus Constant.NEW_LINE_BYTES; string concatenation turns a null value into the text
	 * null.
	 */
	String makeCodeValueMsg(int type, String value) throws IOException {
		String rval = new String(BYTES_ARRAY.get(type));
		rval = rval + (char) ':';
		rval = rval + value;
		rval = rval + new String(Constant.NEW_LINE_BYTES);
		return rval;
	}

	/**
	 * Puts MDATA: at the start and after every CRLF, e.g. "A\r\nB\r\n" becomes
	 * "MDATA:A\r\nMDATA:B\r\nMDATA:", so a trailing CRLF leaves a final bare MDATA:.
	 */
	String setMdata(String strData) throws Exception {
		strData = STR_IDX_MDATA + strData;
		strData = strData.replace("\r\n", "\r\n" + STR_IDX_MDATA);
		return strData;
	}

	/**
	 * Inner class that writes to the enclosing controller's out. Before the first byte of each
	 * line, including a CR or LF, it writes ARRAY_MDATA; CR ends the line with
	 * Constant.NEW_LINE_BYTES, and LF does too unless it follows CR, so CRLF, lone CR and lone LF
	 * each give one line end. It relies on the default OutputStream array write calling write(int)
	 * byte by byte.
	 */
	protected class HeadAppendOutputStream extends java.io.OutputStream {
		boolean append = true;
		/**
		 * Previous byte, kept across reset so a CRLF split between two writes still counts as one
		 * line end.
		 */
		int lastb;

		@Override
		public void write(int b) throws IOException {
			if (append) {
				out.write(ARRAY_MDATA);
				append = false;
			}
			if (b == '\r') {
				writeln();
			} else if (b == '\n') {
				// In "A\r\nB" the CR ends the line, the LF only emits the MDATA: prefix for the
				// next line, and B follows, giving MDATA:A, a line end, then MDATA:B.
				if (lastb != '\r') {
					writeln();
				}
			} else {
				out.write(b);
			}
			lastb = b;
		}

		final void reset() {
			append = true;
		}

		public void writeln() throws IOException {
			out.write(Constant.NEW_LINE_BYTES);
			out.flush();
			append = true;
		}
	}

	/**
	 * Writes one MIME part into stream: boundary, a type header (0 text, 1 to 3 with the content
	 * name between header and tail), an encoding line that says aes_base64 in AES mode and base64
	 * otherwise, Content-Svc by svc 0 to 3, Content-Seq, an empty line, then the data through
	 * base64 and two line ends. Only text is encrypted in AES mode; types 1 to 3 are always plain
	 * base64. An unknown type or svc throws after part of the headers is already in stream.
	 */
	static final void contentsToStream(MMSSendStruct.ContentInfo info, ByteArrayOutputStream stream, BASE64EncodeOutputStream base64, boolean bAESEncryption) throws Exception {
		stream.write(BOUNDARY);
		stream.write(Constant.NEW_LINE_BYTES);
		switch (info.getType()) {
		case 0:
			stream.write(MimeTypeConfig.TXT_ARRAYS);
			break;
		case 1:
			stream.write(MimeTypeConfig.IMG_HEADER_ARRAYS);
			stream.write(MagentConfig.getBytes(info.getContentName()));
			stream.write(MimeTypeConfig.IMG_TAIL_ARRAYS);
			break;
		case 2:
			stream.write(MimeTypeConfig.SND_HEADER_ARRAYS);
			stream.write(MagentConfig.getBytes(info.getContentName()));
			stream.write(MimeTypeConfig.SND_TAIL_ARRAYS);
			break;
		case 3:
			stream.write(MimeTypeConfig.MP_HEADER_ARRAYS);
			stream.write(MagentConfig.getBytes(info.getContentName()));
			stream.write(MimeTypeConfig.MP_TAIL_ARRAYS);
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.content.type", String.valueOf(info.getType())));
		}
		if (bAESEncryption)
			stream.write(CONTENT_ENCODING_AES);
		else
			stream.write(CONTENT_ENCODING);
		stream.write(CONTENT_SVC);
		switch (info.getSvc()) {
		case 0:
			stream.write(MimeTypeConfig.ALL_ARRAYS);
			break;
		case 1:
			stream.write(MimeTypeConfig.SKT_ARRAYS);
			break;
		case 2:
			stream.write(MimeTypeConfig.KTF_ARRAYS);
			break;
		case 3:
			stream.write(MimeTypeConfig.LGT_ARRAYS);
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.svc.type", String.valueOf(info.getSvc())));
		}
		stream.write(CONTENT_SEQ);
		// Default-charset bytes of the sequence value, closed by a semicolon as the header
		// expects.
		stream.write(info.getContentSeq().getBytes());
		stream.write(';');
		stream.write(Constant.NEW_LINE_BYTES);
		stream.write(Constant.NEW_LINE_BYTES);
		// Content Data
		stream.flush();
		// Data goes through base64, which callers pass wrapping the same stream, so the encoded
		// bytes follow the part headers in order.
		base64.reset();
		switch (info.getType()) {
		case 0:
			if (info.getContentFile() == null) {
				/* AES_ENCODE */
				if (bAESEncryption) {
					AESEncryption aesenc = new AESEncryption();
					byte[] aesMsgBytes = aesenc.encrypt(info.getContentName());
					base64.write(aesMsgBytes);
				} else {
					base64.write(MagentConfig.getBytes(info.getContentName()));
				}
				/* END_AES_ENCODE */
			} else if (bAESEncryption) {
				AESEncryption aesenc = new AESEncryption();
				// A text file in AES mode is read whole with Constant.FILE_ENCODING and encrypted,
				// instead of being streamed as raw bytes.
				base64.write(aesenc.encrypt(IOUtil.readFile(info.getContentFile(), Constant.FILE_ENCODING)));
			} else {
				IOUtil.transferFileToStream(info.getContentFile(), base64);
			}
			break;
		case 1:
		case 2:
		case 3:
			if (info.getContentFile() == null) {
				base64.write(MagentConfig.getBytes(info.getContentName()));
			} else {
				IOUtil.transferFileToStream(info.getContentFile(), base64);
			}
			break;
		default:
			throw new MelrebexException(resource.getBundle("unknown.content.type", String.valueOf(info.getType())));
		}
		// Flushing pushes the encoder's remaining output into stream before the closing line ends
		// are added.
		base64.flush();
		stream.write(Constant.NEW_LINE_BYTES);
		stream.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Writes NAME:value and a line end; a null value leaves an empty field, "NAME:", instead of
	 * skipping the line.
	 */
	static final void send(OutputStream out, int idx, String value) throws IOException {
		out.write(BYTES_ARRAY.get(idx));
		out.write(':');
		if (value != null)
			out.write(MagentConfig.getBytes(value));
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * With encode set, the value is AES-encrypted and written through encode instead of out, so
	 * encode must wrap the same stream as out for the result to land between "NAME:" and the line
	 * end, as msgSend arranges with buffer. With encode null it behaves like the String overload.
	 */
	static final void send(OutputStream out, int idx, String value, BASE64EncodeOutputStream encode) throws Exception {
		out.write(BYTES_ARRAY.get(idx));
		out.write(':');
		/* AES_ENCODE */
		if (value != null) {
			if (encode != null) {
				AESEncryption aesenc = new AESEncryption();
				byte[] aesMsgBytes = aesenc.encrypt(value);

				encode.reset();
				encode.write(aesMsgBytes);
				encode.flush();
			} else {
				out.write(MagentConfig.getBytes(value));
			}
		}
		/* END_AES_ENCODE */
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Raw bytes are written unchanged, which auth uses for ID, PASSWORD and VERSION.
	 */
	static final void send(OutputStream out, int idx, byte[] value) throws IOException {
		out.write(BYTES_ARRAY.get(idx));
		out.write(':');
		if (value != null) {
			out.write(value);
		}
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * OutputStream.write(int) keeps only the low 8 bits of the char, so only single-byte
	 * characters such as 'Y' or 'N' survive intact.
	 */
	static final void send(OutputStream out, int idx, char value) throws IOException {
		out.write(BYTES_ARRAY.get(idx));
		out.write(':');
		out.write(value);
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Reads one reply block: the first line must have no colon and is returned as the command,
	 * then NAME:value lines go into map until a line without a colon, which must be END, ignoring
	 * case. For example "BEGIN ACK", "KEY:T1", "CODE:100", "END" returns "BEGIN ACK" and leaves
	 * KEY=T1 and CODE=100 in map. The map is not cleared here, and IOExceptions are traced and
	 * rethrown.
	 */
	final String receive(java.util.Map map, int retryCnt, long delay) throws IOException {
		String firstLine = null;
		String lastLine = null;
		try {
			/* code check */
			firstLine = receiveLine(map, retryCnt, delay);
			if (firstLine == null) {
				// A first line that contains a colon means the block had no command line, so the
				// reply is rejected.
				throw new ProtocolInvalidException(resource.getBundle("receive.first.line.invalid", map.toString()));
			}
			/* key check */
			while ((lastLine = receiveLine(map, retryCnt, delay)) == null) {
				if (DebugEchoEvent.isEnable())
					comm.debug(resource.getBundle("receve.code", map.toString()));
			}
			if (lastLine.equalsIgnoreCase("END")) {
				return firstLine;
			}
		} catch (IOException ie) {
			if (DebugEchoEvent.isEnable())
				comm.debug("receve error:" + ie.toString());
			throw ie;
		}
		// Reached when the closing colon-less line is not END; the message carries that line and
		// the fields read so far.
		throw new ProtocolInvalidException(resource.getBundle("receive.last.line.invalid", lastLine, map.toString()));
	}

	/**
	 * Reads bytes into buffer until LF. CR is dropped anywhere; each colon makes the text so far
	 * the key and starts the value again, so "A:B:C" stores key B with value C. With a key it
	 * trims both, puts them in map and returns null; without one it returns the line. At end of
	 * stream it sleeps delay ms and tries again, and once retryCnt is used up, e.g. on the third
	 * -1 when retryCnt is 2, it throws EOFException with the partial key and text. The budget is
	 * per call, so each line gets a fresh one.
	 */
	final String receiveLine(java.util.Map map, int retryCnt, long delay) throws IOException {
		buffer.reset();
		String key = null;
		String value = null;
		while (true) {
			int b = in.read();
			switch (b) {
			case (int) '\r':
				continue;
			case (int) '\n':
				// Bytes are collected raw and decoded only here, with the platform default
				// charset.
				value = buffer.toString();
				if (DebugEchoEvent.isEnable())
					comm.debug("<<" + value);
				if (key == null) {
					return value;
				} else {
					map.put(key.trim(), value.trim());
					return null;
				}
			case (int) ':':
				key = buffer.toString();
				if (DebugEchoEvent.isEnable())
					comm.debug("<<" + key);
				buffer.reset();
				continue;
			case -1:
				if (--retryCnt < 0) {
					throw new EOFException("not complete:[" + ((key == null) ? "no key" : key) + "]" + buffer.toString());
				}
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				continue;
			default:
				buffer.write(b);
				continue;
			}
		}
	}

	/**
	 * Field indexes given to send and makeCodeValueMsg; each value is the position of the matching
	 * name in BYTES_ARRAY and ARRAY_STRING_INDEX, 0 through 32, so INDEX_LENGTH 33 equals the
	 * number of entries.
	 */
	public static final short SHORT_IDX_AUDCNT = 0;
	public static final short SHORT_IDX_BCASTCNT = 1;
	public static final short SHORT_IDX_BCASTDATA = 2;
	public static final short SHORT_IDX_CODE = 3;
	public static final short SHORT_IDX_CONTENTCNT = 4;
	public static final short SHORT_IDX_DESC = 5;
	public static final short SHORT_IDX_EXTEND = 6;
	public static final short SHORT_IDX_ID = 7;
	public static final short SHORT_IDX_IMGCNT = 8;
	public static final short SHORT_IDX_KEY = 9;
	public static final short SHORT_IDX_MDATA = 10;
	public static final short SHORT_IDX_MPCNT = 11;
	public static final short SHORT_IDX_PASSWORD = 12;
	public static final short SHORT_IDX_PKTFYN = 13;
	public static final short SHORT_IDX_PLGTYN = 14;
	public static final short SHORT_IDX_PSKTYN = 15;
	public static final short SHORT_IDX_RECEIVER = 16;
	public static final short SHORT_IDX_REPORT = 17;
	public static final short SHORT_IDX_SENDER = 18;
	public static final short SHORT_IDX_SUBJECT = 19;
	public static final short SHORT_IDX_TEXTCNT = 20;
	public static final short SHORT_IDX_TIME = 21;
	public static final short SHORT_IDX_VERSION = 22;
	public static final short SHORT_IDX_SENDER_KEY = 23;
	public static final short SHORT_IDX_TMPL_CD = 24;
	public static final short SHORT_IDX_MSG_ORG_SIZE = 25;
	public static final short SHORT_IDX_PHONE_SIZE = 26;
	public static final short SHORT_IDX_IMG_LINK = 27;
	public static final short SHORT_IDX_USER_KEY = 28;
	public static final short SHORT_IDX_MSG_GRP_CD = 29;
	public static final short SHORT_IDX_BUTTON = 30;
	public static final short SHORT_IDX_ADFLAG = 31;
	public static final short SHORT_IDX_WIDE = 32;
	public static final int INDEX_LENGTH = 33;

	/**
	 * Field names as text; replies are looked up in the map under these, e.g. CODE, DESC and KEY,
	 * because receiveLine stores the trimmed text before the colon. STR_IDX_MDATA already includes
	 * the colon because setMdata uses it as a line prefix.
	 */
	public static final String STR_IDX_AUDCNT = "AUDCNT";
	public static final String STR_IDX_BCASTCNT = "BCASTCNT";
	public static final String STR_IDX_BCASTDATA = "BCASTDATA";
	public static final String STR_IDX_CODE = "CODE";
	public static final String STR_IDX_CONTENTCNT = "CONTENTCNT";
	public static final String STR_IDX_DESC = "DESC";
	public static final String STR_IDX_EXTEND = "EXTEND";
	public static final String STR_IDX_ID = "ID";
	public static final String STR_IDX_IMGCNT = "IMGCNT";
	public static final String STR_IDX_KEY = "KEY";
	public static final String STR_IDX_MDATA = "MDATA:";
	public static final String STR_IDX_MPCNT = "MPCNT";
	public static final String STR_IDX_PASSWORD = "PASSWORD";
	public static final String STR_IDX_PKTFYN = "PKTFYN";
	public static final String STR_IDX_PLGTYN = "PLGTYN";
	public static final String STR_IDX_PSKTYN = "PSKTYN";
	public static final String STR_IDX_RECEIVER = "RECEIVER";
	public static final String STR_IDX_REPORT = "REPORT";
	public static final String STR_IDX_SENDER = "SENDER";
	public static final String STR_IDX_SUBJECT = "SUBJECT";
	public static final String STR_IDX_TEXTCNT = "TEXTCNT";
	public static final String STR_IDX_TIME = "TIME";
	public static final String STR_IDX_VERSION = "VERSION";
	public static final String STR_IDX_SENDERKEY = "SENDERKEY";
	public static final String STR_IDX_TMPLCD = "TMPLCD";
	public static final String STR_IDX_MSGORGSIZE = "MSGORGSIZE";
	public static final String STR_IDX_PHONESIZE = "PHONESIZE";
	public static final String STR_IDX_IMGLINK = "IMGLINK";
	public static final String STR_IDX_USERKEY = "USERKEY";
	public static final String STR_IDX_MSGGRPCD = "MSGGRPCD";
	public static final String STR_IDX_BUTTON = "BUTTON";
	public static final String STR_IDX_ADFLAG = "ADFLAG";
	public static final String STR_IDX_WIDE = "WIDE";

	/**
	 * Byte forms of the names in the default charset, written as field names on the wire;
	 * ARRAY_MDATA is also the prefix hos emits.
	 */
	public static final byte[] ARRAY_AUDCNT = "AUDCNT".getBytes();
	public static final byte[] ARRAY_BCASTCNT = "BCASTCNT".getBytes();
	public static final byte[] ARRAY_BCASTDATA = "BCASTDATA".getBytes();
	public static final byte[] ARRAY_CODE = "CODE".getBytes();
	public static final byte[] ARRAY_CONTENTCNT = "CONTENTCNT".getBytes();
	public static final byte[] ARRAY_DESC = "DESC".getBytes();
	public static final byte[] ARRAY_EXTEND = "EXTEND".getBytes();
	public static final byte[] ARRAY_ID = "ID".getBytes();
	public static final byte[] ARRAY_IMGCNT = "IMGCNT".getBytes();
	public static final byte[] ARRAY_KEY = "KEY".getBytes();
	public static final byte[] ARRAY_MDATA = "MDATA:".getBytes();
	public static final byte[] ARRAY_MPCNT = "MPCNT".getBytes();
	public static final byte[] ARRAY_PASSWORD = "PASSWORD".getBytes();
	public static final byte[] ARRAY_PKTFYN = "PKTFYN".getBytes();
	public static final byte[] ARRAY_PLGTYN = "PLGTYN".getBytes();
	public static final byte[] ARRAY_PSKTYN = "PSKTYN".getBytes();
	public static final byte[] ARRAY_RECEIVER = "RECEIVER".getBytes();
	public static final byte[] ARRAY_REPORT = "REPORT".getBytes();
	public static final byte[] ARRAY_SENDER = "SENDER".getBytes();
	public static final byte[] ARRAY_SUBJECT = "SUBJECT".getBytes();
	public static final byte[] ARRAY_TEXTCNT = "TEXTCNT".getBytes();
	public static final byte[] ARRAY_TIME = "TIME".getBytes();
	public static final byte[] ARRAY_VERSION = "VERSION".getBytes();
	public static final byte[] ARRAY_SENDERKEY = "SENDERKEY".getBytes();
	public static final byte[] ARRAY_TMPLCD = "TMPLCD".getBytes();
	public static final byte[] ARRAY_MSGORGSIZE = "MSGORGSIZE".getBytes();
	public static final byte[] ARRAY_PHONESIZE = "PHONESIZE".getBytes();
	public static final byte[] ARRAY_IMGLINK = "IMGLINK".getBytes();
	public static final byte[] ARRAY_USERKEY = "USERKEY".getBytes();
	public static final byte[] ARRAY_MSGGRPCD = "MSGGRPCD".getBytes();
	public static final byte[] ARRAY_BUTTON = "BUTTON".getBytes();
	public static final byte[] ARRAY_ADFLAG = "ADFLAG".getBytes();
	public static final byte[] ARRAY_WIDE = "WIDE".getBytes();

	/**
	 * Same order as the SHORT_IDX_* values, so an index can be turned into its name.
	 */
	public static final String[] ARRAY_STRING_INDEX = new String[] { STR_IDX_AUDCNT, STR_IDX_BCASTCNT, STR_IDX_BCASTDATA, STR_IDX_CODE, STR_IDX_CONTENTCNT,
			STR_IDX_DESC, STR_IDX_EXTEND, STR_IDX_ID, STR_IDX_IMGCNT, STR_IDX_KEY, STR_IDX_MDATA, STR_IDX_MPCNT, STR_IDX_PASSWORD, STR_IDX_PKTFYN,
			STR_IDX_PLGTYN, STR_IDX_PSKTYN, STR_IDX_RECEIVER, STR_IDX_REPORT, STR_IDX_SENDER, STR_IDX_SUBJECT, STR_IDX_TEXTCNT, STR_IDX_TIME, STR_IDX_VERSION,
			STR_IDX_SENDERKEY, STR_IDX_TMPLCD, STR_IDX_MSGORGSIZE, STR_IDX_PHONESIZE, STR_IDX_IMGLINK, STR_IDX_USERKEY, STR_IDX_MSGGRPCD, STR_IDX_BUTTON,
			STR_IDX_ADFLAG, STR_IDX_WIDE };
	public static final ArrayList<byte[]> BYTES_ARRAY = new ArrayList<byte[]>(); // contain index
	/**
	 * Fixed command lines; the ping block is complete in itself, and MMS_REPORT_ACK_END finishes
	 * an acknowledgement with CODE 100 and END.
	 */
	public static final byte[] MMS_LOGIN_COMMAND = "BEGIN CONNECT\r\n".getBytes();
	public static final byte[] MMS_SEND_COMMAND = "BEGIN MMSSEND\r\n".getBytes();
	public static final byte[] MMS_PING_COMMAND = "BEGIN PING\r\nKEY:PING REQ\r\nEND\r\n".getBytes();
	public static final byte[] MMS_PONG_COMMAND = "BEGIN PONG\r\n".getBytes();
	public static final byte[] MMS_ACK_COMMAND = "BEGIN ACK\r\n".getBytes();
	public static final byte[] MMS_REPORT_ACK_END = "CODE:100\r\nEND\r\n".getBytes();
	public static final byte[] MMS_COMMAND_END = "END\r\n".getBytes();
	/**
	 * Declares the multipart boundary; by the MIME rule each delimiter line is two hyphens plus
	 * that value, which is exactly BOUNDARY, and the closing delimiter adds BOUNDARY_APPEND.
	 */
	public static final byte[] BODY_START = ("MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed;" + "boundary=\"----=_NextPart_000_0049_01C851E9.827BA430\""
			+ "\r\n\r\n").getBytes();

	public static final byte[] BOUNDARY = "------=_NextPart_000_0049_01C851E9.827BA430".getBytes();
	public static final byte[] BOUNDARY_APPEND = "--".getBytes();
	public static final byte[] MDATA = "BEGIN PONG".getBytes();

	/**
	 * Part header prefixes; the Svc and Seq values are appended after the space by the part
	 * builders.
	 */
	public static final byte[] CONTENT_ENCODING = "Content-Transfer-Encoding: base64\r\n".getBytes();
	public static final byte[] CONTENT_ENCODING_AES = "Content-Transfer-Encoding: aes_base64\r\n".getBytes();
	public static final byte[] CONTENT_SVC = "Content-Svc: ".getBytes();
	public static final byte[] CONTENT_SEQ = "Content-Seq: ".getBytes();

	static {
		// BYTES_ARRAY is looked up by the SHORT_IDX_* values, so the order must match
		BYTES_ARRAY.add(ARRAY_AUDCNT);
		BYTES_ARRAY.add(ARRAY_BCASTCNT);
		BYTES_ARRAY.add(ARRAY_BCASTDATA);
		BYTES_ARRAY.add(ARRAY_CODE);
		BYTES_ARRAY.add(ARRAY_CONTENTCNT);
		BYTES_ARRAY.add(ARRAY_DESC);
		BYTES_ARRAY.add(ARRAY_EXTEND);
		BYTES_ARRAY.add(ARRAY_ID);
		BYTES_ARRAY.add(ARRAY_IMGCNT);
		BYTES_ARRAY.add(ARRAY_KEY);
		BYTES_ARRAY.add(ARRAY_MDATA);
		BYTES_ARRAY.add(ARRAY_MPCNT);
		BYTES_ARRAY.add(ARRAY_PASSWORD);
		BYTES_ARRAY.add(ARRAY_PKTFYN);
		BYTES_ARRAY.add(ARRAY_PLGTYN);
		BYTES_ARRAY.add(ARRAY_PSKTYN);
		BYTES_ARRAY.add(ARRAY_RECEIVER);
		BYTES_ARRAY.add(ARRAY_REPORT);
		BYTES_ARRAY.add(ARRAY_SENDER);
		BYTES_ARRAY.add(ARRAY_SUBJECT);
		BYTES_ARRAY.add(ARRAY_TEXTCNT);
		BYTES_ARRAY.add(ARRAY_TIME);
		BYTES_ARRAY.add(ARRAY_VERSION);
		BYTES_ARRAY.add(ARRAY_SENDERKEY);
		BYTES_ARRAY.add(ARRAY_TMPLCD);
		BYTES_ARRAY.add(ARRAY_MSGORGSIZE);
		BYTES_ARRAY.add(ARRAY_PHONESIZE);
		BYTES_ARRAY.add(ARRAY_IMGLINK);
		BYTES_ARRAY.add(ARRAY_USERKEY);
		BYTES_ARRAY.add(ARRAY_MSGGRPCD);
		BYTES_ARRAY.add(ARRAY_BUTTON);
		BYTES_ARRAY.add(ARRAY_ADFLAG);
		BYTES_ARRAY.add(ARRAY_WIDE);
	}
}
