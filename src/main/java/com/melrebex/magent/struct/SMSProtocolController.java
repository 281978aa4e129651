/*
 * Frames and parses the fixed-length records of a message gateway exchange over a pair of blocking
 * streams: authentication, ping, message submission and receipt of server-sent reports. Each
 * exchange copies a static header template into a caller-supplied scratch buffer, fills the
 * fields, writes the request, then reads the reply back into the same buffer from offset 0. It
 * checks the reply's two-character code and four-character length, both parsed as decimal text.
 * Because every method overwrites the buffer, a caller must finish with one reply before the next
 * exchange, and the buffer must hold at least 230 bytes for msgSend.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.ISelector;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ProtocolInvalidException;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.config.MagentConfig;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SMSProtocolController {

    private static final MessageResource resource = MessageResource.getResource(SMSProtocolController.class);
    private static final Logger logger_send = Logger.getLogger("sms_send");
    /**
     * Wire-trace logger; every use except the EOF message in msgReport is guarded by
     * DebugEchoEvent.isEnable().
     */
    private static final Logger comm = Logger.getLogger("sms.comm.debug");

    /**
     * Size of each of the two trailing text slots of a send request: 58 + 86 = 144 and 144 + 86 =
     * 230, the full request length.
     */
    private static int SMS_LENGTH = 86;

    /**
     * Six-byte header template that authSend copies to the start of the buffer before adding the
     * credential fields.
     */
    public static final byte[] AUTH_PACKET = new byte[6];

    /**
     * Only bytes 0..5 and 22..23 are set, so copying the template also zeroes bytes 6..21 of the
     * buffer.
     */
    public static final byte[] PING_PACKET = new byte[24];

    public static final byte[] PING_ACK_PACKET = new byte[24];

    /**
     * Header of the report acknowledgement; msgReport follows it with 16 + 2 echoed bytes, 24 in
     * total.
     */
    public static final byte[] REPORT_ACK_PACKET = new byte[6];

    public static final byte[] LOGIN_PACKET = new byte[47];

    /**
     * Only the first six bytes are set; the zero tail clears the serial, phone, callback and flag
     * slots left from an earlier use of the buffer.
     */
    public static final byte[] MSG_SEND_PACKET = new byte[58];

    /**
     * All zeros; msgSend copies it over both 86-byte text slots so shorter text never carries
     * bytes from a previous message.
     */
    public static final byte[] MSG_BLANK_PACKET;

    static {
        AUTH_PACKET[0] = 0x31;
        AUTH_PACKET[1] = 0x00;

        AUTH_PACKET[2] = 0x34;
        AUTH_PACKET[3] = 0x31;
        AUTH_PACKET[4] = 0x00;
        AUTH_PACKET[5] = 0x00;

        PING_PACKET[0] = 0x37;
        PING_PACKET[1] = 0x00;

        PING_PACKET[2] = 0x31;
        PING_PACKET[3] = 0x38;
        PING_PACKET[4] = 0x00;
        PING_PACKET[5] = 0x00;

        PING_PACKET[22] = 0x30;
        PING_PACKET[23] = 0x30;

        PING_ACK_PACKET[0] = 0x38;
        PING_ACK_PACKET[1] = 0x00;

        PING_ACK_PACKET[2] = 0x31;
        PING_ACK_PACKET[3] = 0x38;
        PING_ACK_PACKET[4] = 0x00;
        PING_ACK_PACKET[5] = 0x00;

        PING_ACK_PACKET[22] = 0x30;
        PING_ACK_PACKET[23] = 0x30;

        REPORT_ACK_PACKET[0] = 0x36;
        REPORT_ACK_PACKET[1] = 0x00;

        REPORT_ACK_PACKET[2] = 0x31;
        REPORT_ACK_PACKET[3] = 0x38;
        REPORT_ACK_PACKET[4] = 0x00;
        REPORT_ACK_PACKET[5] = 0x00;

        LOGIN_PACKET[0] = 0x31;
        LOGIN_PACKET[1] = 0x00;

        LOGIN_PACKET[2] = 0x34;
        LOGIN_PACKET[3] = 0x31;
        LOGIN_PACKET[4] = 0x00;
        LOGIN_PACKET[5] = 0x00;

        MSG_SEND_PACKET[0] = 0x33;
        MSG_SEND_PACKET[1] = 0x00;

        MSG_SEND_PACKET[2] = 0x32;
        MSG_SEND_PACKET[3] = 0x32;
        MSG_SEND_PACKET[4] = 0x34;
        MSG_SEND_PACKET[5] = 0x00;

        MSG_BLANK_PACKET = new byte[SMS_LENGTH];
    }

    public static void pingSend(InputStream in, OutputStream out, byte[] buffer) throws Exception {
        // The request and the reply are both 24 bytes, so the buffer needs at least 24; the reply
        // read below overwrites the request.
        System.arraycopy(PING_PACKET, 0, buffer, 0, 24);
        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("ping >> ").append(new String(buffer,0,24)).toString());
        }
        try {
            out.write(buffer, 0, 24);
            out.flush();
            IOUtil.readFully(in, buffer, 0, 24);
        } catch (EOFException eof) {
            throw eof;
        } catch (Throwable thw) {
            throw new ServerCommunicationException(resource.getBundle("ping.communication.error"), thw);
        }
        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("ping << ").append(new String(buffer,0,24)).toString());
        }
        // Non-digit header text makes Integer.parseInt throw NumberFormatException, which is not
        // wrapped into ProtocolInvalidException.
        int code = Integer.parseInt(new String(buffer, 0, 2).trim());
        int length = Integer.parseInt(new String(buffer, 2, 4).trim());

        if (code != 8) {
            throw new ProtocolInvalidException(resource.getBundle("ping.receive.code.invalid", String.valueOf(code)));
        }

        if (length != 18) {
            throw new ProtocolInvalidException(resource.getBundle("ping.receive.length.invalid", String.valueOf(length)));
        }

        // The two-character result at offset 22 must parse to zero; anything else rejects the ping
        // reply.
        int result = Integer.parseInt(new String(buffer, 22, 2).trim());
        if (result != 0) {
            throw new ProtocolInvalidException(resource.getBundle("ping.receive.length.result",String.valueOf(result)));
        }
    }

    /**
     * Writes a 47-byte authentication request and reads the 8-byte reply: code, length and a
     * two-character result. The parsed result is stored in auth, and an exception is thrown for
     * the listed failure codes.
     */
    public static void authSend(InputStream in, OutputStream out, byte[] buffer, AuthStruct auth,boolean send) throws Exception {

        byte[] id = auth.getId();
        byte[] pass = auth.getPass();
        byte[] os = auth.getOs();
        byte[] ver = auth.getVer();

        System.arraycopy(AUTH_PACKET, 0, buffer, 0, 6);
        // Each credential is cut to 10 bytes in slots starting at 6, 16, 26 and 36; for example, a
        // 12-byte id sends only its first 10 bytes.
        System.arraycopy(id, 0, buffer, 6, (id.length > 10 ? 10 : id.length));
        System.arraycopy(pass, 0, buffer, 16, (pass.length > 10 ? 10 : pass.length));
        System.arraycopy(os, 0, buffer, 26, (os.length > 10 ? 10 : os.length));
        System.arraycopy(ver, 0, buffer, 36, (ver.length > 10 ? 10 : ver.length));
        // Byte 46, the last byte of the request, is one of two marker bytes chosen by the send
        // flag.
        if (send) {
            buffer[46] = 0x53;
        } else {
            buffer[46] = 0x52;
        }

        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("auth >> ").append(new String(buffer,0,47)).toString());
        }
        try {
            out.write(buffer, 0, 47);
            out.flush();
            IOUtil.readFully(in, buffer, 0, 8);
        } catch (Throwable thw) {
            throw new ServerCommunicationException(resource.getBundle("auth.communication.error"), thw);
        }
        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("auth << ").append(new String(buffer,0,8)).toString());
        }
        int code = Integer.parseInt(new String(buffer, 0, 2).trim());
        int length = Integer.parseInt(new String(buffer, 2, 4).trim());
        int result = Integer.parseInt(new String(buffer, 6, 2).trim());

        if (code != 2) {
            throw new ProtocolInvalidException(resource.getBundle("auth.receive.code.invalid", String.valueOf(code)));
        }

        if (length != 2) {
            throw new ProtocolInvalidException(resource.getBundle("auth.receive.length.invalid", String.valueOf(length)));
        }
        // The result is stored before the switch, so the caller can still read it from auth after
        // an AuthFailException.
        auth.setResult(result);

        // Only results 33, 96, 97, 98 and 99 throw; any other value returns normally with the
        // result left in auth.
        switch (auth.getResult()) {
            case 33: //시스템장애-3
                throw new AuthFailException(resource.getBundle("auth.system.error", String.valueOf(auth.getResult())));
            case 96: //문법오류-3
                throw new AuthFailException(resource.getBundle("auth.syntax.error", String.valueOf(auth.getResult())));
            case 97: //미등록정보-3
                throw new AuthFailException(resource.getBundle("auth.unregist.info.error", String.valueOf(auth.getResult())));
            case 98: //미등록정보-3
                throw new AuthFailException(resource.getBundle("auth.unregist.info.error", String.valueOf(auth.getResult())));
            case 99: //프로토콜오류-3
                throw new AuthFailException(resource.getBundle("auth.protocol.error", String.valueOf(auth.getResult())));
        }
    }

    /**
     * Builds a 230-byte submission from struct, writes it and reads a 24-byte acknowledgement. On
     * success the server's result is written back into struct's INDEX_RESULT slot.
     */
    public static void msgSend(InputStream in, OutputStream out, byte[] buffer, SMSSendStruct struct) throws Exception {
        //fill header
        System.arraycopy(MSG_SEND_PACKET, 0, buffer, 0, 58);
        //fill blank
        System.arraycopy(MSG_BLANK_PACKET, 0, buffer, 58, SMS_LENGTH);
        // Second text slot starts at 144, right after the 86-byte message slot that begins at 58.
        System.arraycopy(MSG_BLANK_PACKET, 0, buffer, 144, SMS_LENGTH);

        MagentConfig.getProperty("sms.encryptType", "false").equalsIgnoreCase("aes_base64");

        // TRAN_PR, TRAN_PHONE and TRAN_CALLBACK must be non-null here. These three use the
        // platform default charset, while the message and reverse slots are encoded through
        // MagentConfig.getBytes.
        String serialText = struct.getValue(SMSSendStruct.TRAN_PR);
        byte[] serial = serialText.getBytes();
        String dstadrText = struct.getValue(SMSSendStruct.TRAN_PHONE);
        byte[] dstadr = dstadrText.getBytes();

        String callbackText = struct.getValue(SMSSendStruct.TRAN_CALLBACK);
        byte[] callback = callbackText.getBytes();
        boolean callbackUrl = struct.isCallBackUrl();
        byte[] sndmsg = struct.getValueBytes(SMSSendStruct.TRAN_MSG);
        byte[] reverse = struct.getValueBytes(SMSSendStruct.TRAN_REVERSE);

        // Fields shorter than their 16-byte slot leave zeros behind them; for example, serial
        // "12345" fills bytes 6..10 and bytes 11..21 stay zero from the header copy.
        System.arraycopy(serial, 0, buffer, 6, (serial.length > 16 ? 16 : serial.length));
        System.arraycopy(dstadr, 0, buffer, 22, (dstadr.length > 16 ? 16 : dstadr.length));
        System.arraycopy(callback, 0, buffer, 38, (callback.length > 16 ? 16 : callback.length));
        // Byte 54 carries the callback-URL flag; bytes 55..57 stay zero from the template.
        if (callbackUrl) {
            buffer[54] = 0x31;
        } else {
            buffer[54] = 0x30;
        }
        // Message bytes beyond 86 are dropped, not split into a second request.
        System.arraycopy(sndmsg, 0, buffer, 58, (sndmsg.length > SMS_LENGTH ? SMS_LENGTH : sndmsg.length));
        System.arraycopy(reverse, 0, buffer, 144, (reverse.length > SMS_LENGTH ? SMS_LENGTH : reverse.length));

        // The whole request is written to the send log on every call, independent of the debug
        // switch.
        logger_send.info(new String(buffer, 0, 230));

        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("send msg >> ").append(new String(buffer,0,230)).toString());
        }
        logger_send.info(resource.getBundle("msg.send", serialText, dstadrText, callbackText, String.valueOf(callbackUrl)));
        try {
            out.write(buffer, 0, 230);
            out.flush();
            // Acknowledgement layout: code, length, 16-byte echoed serial at offset 6,
            // two-character result at 22.
            IOUtil.readFully(in, buffer, 0, 24);
        } catch (Throwable thw) {
            throw new ServerCommunicationException(resource.getBundle("msg.send.communication.error"), thw);
        }
        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("send msg << ").append(new String(buffer,0,24)).toString());
        }
        int code = Integer.parseInt(new String(buffer, 0, 2).trim());
        int length = Integer.parseInt(new String(buffer, 2, 4).trim());

        if (code != 4) {
            throw new ProtocolInvalidException(resource.getBundle("send.sms.receive.code.invalid", String.valueOf(code)));
        }

        if (length != 18) {
            throw new ProtocolInvalidException(resource.getBundle("send.sms.receive.length.invalid", String.valueOf(18), String.valueOf(length)));
        }

        // Compares only as many bytes as were sent, up to 16. On a mismatch, TRAN_PR is replaced
        // with the full 16-character echoed field, untrimmed and with any padding.
        if (!ArrayUtilities.compareByteArray(serial, 0, buffer, 6, (serial.length > 16 ? 16 : serial.length))) {
            logger_send.warn(resource.getBundle("send.sms.receive.different.serials", new String(serial), new String(buffer, 6, 16).trim()));
            struct.setValue(SMSSendStruct.TRAN_PR, new String(buffer, 6, 16));
        }

        // The result is trimmed and stored without any check of its value.
        String result = new String(buffer, 22, 2).trim();
        logger_send.info(resource.getBundle("msg.send.ack", serialText, result));
        struct.setValue(SMSSendStruct.INDEX_RESULT, result);
    }

    /**
     * Blocks until one server-initiated record arrives. Returns true when a report body is left in
     * buffer[0..41] and has been acknowledged, and false after answering a server ping. An
     * authentication-error record or an unknown code throws.
     */
    public static boolean msgReport(InputStream in, OutputStream out, byte[] buffer, SMSReportBuffer result, int count, long interval) throws Exception {
        if (DebugEchoEvent.isEnable()) {
            comm.debug("report wait start >> ");
        }
        try {
            // Only the six-byte header is read first; its length field is never checked, and the
            // code alone decides how many more bytes to read.
            IOUtil.readFully(in, buffer, 0, 6);
        } catch (EOFException EOF) {
            // Logged without checking the debug switch, then rethrown unwrapped like in pingSend.
            comm.debug(new StringBuilder().append("report wait error >> ").append(EOF.toString()).toString());
            throw EOF;
        } catch (Throwable thw) {
            throw new ServerCommunicationException(resource.getBundle("report.receive.communication.error"), thw);
        }
        if (DebugEchoEvent.isEnable()) {
            comm.debug(new StringBuilder().append("report << ").append(new String(buffer,0,6)).toString());
        }
        int code = Integer.parseInt(new String(buffer, 0, 2).trim());
        switch (code) {
            case 5: //report
                try {
                    // The 42-byte body overwrites the header, so the code is no longer in the
                    // buffer afterwards.
                    IOUtil.readFully(in, buffer, 0, 42);
                } catch (Throwable thw) {
                    throw new ServerCommunicationException(resource.getBundle("report.receive.communication.error"), thw);
                }
                if (DebugEchoEvent.isEnable()) {
                    comm.debug(new StringBuilder().append("report << ").append(new String(buffer,0,42)).toString());
                }
                //report ack
                try {
                    // The acknowledgement echoes body bytes 0..15 and 40..41 after the six-byte
                    // header: 6 + 16 + 2 = 24 bytes.
                    out.write(REPORT_ACK_PACKET, 0, 6);
                    out.write(buffer, 0, 16);
                    out.write(buffer, 40, 2);
                    out.flush();
                } catch (Throwable thw) {
                    throw new ServerCommunicationException(resource.getBundle("msg.send.communication.error"), thw);
                }
                if (DebugEchoEvent.isEnable()) {
                    comm.debug(new StringBuilder().append("report >> ").append(new String(REPORT_ACK_PACKET,0,6)).append(new String(buffer,0,16)).append(new String(buffer,40,2)).toString());
                }
                return true;
            case 2: //auth error
                try {
                    // This record always ends the call with an exception after reading its
                    // two-character code.
                    IOUtil.readFully(in, buffer, 0, 2);
                } catch (Throwable thw) {
                    throw new ServerCommunicationException(resource.getBundle("report.receive.communication.error"), thw);
                }
                String authCode = new String(buffer, 0, 2).trim();
                throw new ServerCommunicationException(resource.getBundle("report.receive.auth.code", authCode));
            case 7: //ping
                try {
                    // A server ping is 24 bytes; 6 were already read as header, so 18 remain
                    // before the fixed acknowledgement is sent back.
                    IOUtil.readFully(in, buffer, 0, 18);
                    if (DebugEchoEvent.isEnable()) {
                        comm.debug(new StringBuilder().append("report << ").append(new String(buffer,0,18)).toString());
                    }
                    out.write(PING_ACK_PACKET, 0, 24);
                    out.flush();
                    if (DebugEchoEvent.isEnable()) {
                        comm.debug(new StringBuilder().append("report >> ").append(new String(PING_ACK_PACKET,0,24)).toString());
                    }
                    return false;
                } catch (Throwable thw) {
                    throw new ServerCommunicationException(resource.getBundle("report.receive.communication.error"), thw);
                }
            // For an unknown code the rest of that record is left unread in the stream.
            default:
                throw new ProtocolInvalidException(resource.getBundle("report.receive.invalid.msg.type", String.valueOf(code)));
        }
    }

    /**
     * Copies the named selector parameters into struct; TRAN_PHONE passes through
     * PhoneNumber.filter inside setValue. TRAN_TYPE defaults to "0", and only "1" in any case sets
     * the callback-URL flag. TRAN_TTL is stored, but msgSend does not place it in the request.
     */
    static final void setStruct(SMSSendStruct struct, ISelector selector) {
        struct.setValue(SMSSendStruct.TRAN_PR, selector.getParameter("TRAN_PR"));
        struct.setValue(SMSSendStruct.TRAN_PHONE, selector.getParameter("TRAN_PHONE"));
        struct.setValue(SMSSendStruct.TRAN_CALLBACK, selector.getParameter("TRAN_CALLBACK"));
        struct.setValue(SMSSendStruct.TRAN_MSG, selector.getParameter("TRAN_MSG"));
        struct.setValue(SMSSendStruct.TRAN_REVERSE, selector.getParameter("TRAN_REVERSE"));
        struct.setValue(SMSSendStruct.TRAN_TTL, selector.getParameter("TRAN_TTL"));
        struct.setCallBackUrl(selector.getParameter("TRAN_TYPE", "0").equalsIgnoreCase("1"));
    }
}
