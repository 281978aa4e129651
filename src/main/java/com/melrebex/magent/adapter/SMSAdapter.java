/*
 * Runs the SMS protocol over the inherited streams by handing each exchange (auth, ping, send,
 * report receive) to static SMSProtocolController methods, together with one shared 256-byte
 * scratch buffer that is zeroed before every exchange. The public send and receiveReport are
 * synchronized and call initializeConnection first. Failures that are already MelrebexException
 * keep their type, EOFException passes through unwrapped, and any other Throwable is wrapped. A
 * received report is decoded from fixed offsets in the buffer and pushed into the caller's
 * SMSReportBuffer.
 */
package com.melrebex.magent.adapter;

import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.UnknownCommunicationException;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.struct.SMSProtocolController;
import com.melrebex.magent.struct.SMSReportBuffer;
import com.melrebex.magent.struct.SMSSendStruct;

import java.io.EOFException;

import org.apache.log4j.Logger;

/**
 * A class which process send and report data of MELREBEX SMS's protocol.
 *
 */
public class SMSAdapter extends AbstractSendAdapter {

	/**
	 * This class's specific resource object.
	 */
	private static final MessageResource resource = MessageResource.getResource(SMSAdapter.class);

	/**
	 * Logger for send
	 */
	private static final Logger logger_send = Logger.getLogger("sms_send");

	/**
	 * Logger for report
	 */
	private static final Logger logger_report = Logger.getLogger("sms_report");

	/**
	 * Default buffer size
	 */
	public static final int BUFFER_SIZE = 256;
	
	/**
	 * a few param buffer for SMS specific protocol
	 */
	final byte[] buffer = new byte[BUFFER_SIZE];

	/**
	 * {@inheritDoc}
	 */
	public int getType() {
		// Type code 1 tells this adapter apart from the MMS adapter, which returns 2.
		return 1;
	}

	/**
	 * do nothing
	 * 
	 * @throws MelrebexException
	 */
	@Override
	protected void initConnection() throws MelrebexException {
		// nothing
	}

	/**
	 * Zeroes every byte so a shorter reply cannot be read together with leftover bytes of the
	 * previous exchange; all four exchanges call it first.
	 */
	private final void clearBuffer() {
		for(int i=0;i<BUFFER_SIZE;++i) {
			buffer[i] = 0;
		}
	}
	/**
	 * prepare send
	 * 
	 * @throws MelrebexException
	 */
	@Override
	protected void auth() throws MelrebexException {
		try {
			// The controller both writes the login packet and reads its reply through this buffer.
			clearBuffer();
			// assign packet payload
			SMSProtocolController.authSend(in, out , buffer, auth , send );
			// login success
			if (send) {
				logger_send.info(resource.getBundle("sender.login.success", auth.getIdS()));
			} else {
				logger_report.info(resource.getBundle("report.login.success", auth.getIdS()));
			}
		} catch (AuthFailException afe) {
			//
			// auth fail
			if (send) {
				logger_send.error(resource.getBundle("sender.auth.fail", auth.getIdS(), auth.getPassS(),
						afe.toString()));
			} else {
				logger_report.error(resource.getBundle("report.auth.fail", auth.getIdS(), auth.getPassS(),
						afe.toString()));
			}
			// Rethrown after logging; this path does not call releaseConnection, unlike the
			// Throwable path below.
			throw afe;
		} catch (Throwable thw) {
			// release process
			releaseConnection();
			// MelrebexException subtypes keep their type, while any other Throwable, including
			// Errors, becomes AuthFailException.
			if (thw instanceof MelrebexException) {
				throw (MelrebexException) thw;
			}
			throw new AuthFailException(resource.getBundle("auth.communication.unknown.error"), thw);
		}
	}
	
	/**
	 * check ping status
	 * 
	 */
	@Override
	protected void ping() throws Exception {
		try {
			clearBuffer();
			// send ping
			SMSProtocolController.pingSend(in, out , buffer);
			// The timestamp is updated only after the ping exchange completes without an
			// exception.
			current = System.currentTimeMillis();
			if(send && logger_send.isDebugEnabled()) {
				logger_send.debug(resource.getBundle("ping.send"));
			}
		} catch (EOFException eof) {
			// An EOF during ping is logged to the report logger on both send and report sessions,
			// and is rethrown as is, not wrapped.
			logger_report.error(resource.getBundle("ping.receive.error", eof.toString()));
			throw eof;
		} catch (Throwable thw) {
			if(thw instanceof MelrebexException) {
				throw (MelrebexException)thw;
			}
			throw new UnknownCommunicationException(resource.getBundle("ping.communication.unknown.error"), thw);
		}
	}

	/**
	 * get appropriate logger for send or report
	 */
	@Override
	protected Logger getLogger() {
		return send ? logger_send : logger_report;
	}
	
	/**
	 * send message
	 * 
	 * @param struct data
	 * @throws EOFException
	 */
	public synchronized void send(SMSSendStruct struct) throws EOFException {
		// Connection setup runs before the buffer is touched; because the method is synchronized,
		// the buffer is not shared by two concurrent sends.
		initializeConnection();
		try {
			clearBuffer();
			// send a message
			SMSProtocolController.msgSend(in, out , buffer , struct);
			current = System.currentTimeMillis();
		} catch (EOFException EOF) {
			throw EOF;
		} catch (Throwable thw) {
			logger_send.error(resource.getBundle("send.execute.error"), thw);
			if (thw instanceof MelrebexException) {
				throw (MelrebexException) thw;
			}
			throw new UnknownCommunicationException(resource.getBundle("send.communication.unknown.error"), thw);
		}
		current = System.currentTimeMillis();
	}
	
	/**
	 * 
	 * @param result SMS specific report data object
	 * @return true receive message/false ping
	 * @throws Throwable
	 */
	public synchronized boolean receiveReport(SMSReportBuffer result) throws Throwable {
		initializeConnection();
		// Read before the exchange; any case of "true" enables it, and it defaults to true when
		// unset.
		boolean useBuffer = MagentConfig.getProperty("sms.report.use.buffer","true")
		.equalsIgnoreCase("true");
		try {
			clearBuffer();
			// A true result means the buffer holds a report record; false means the server sent a
			// ping. Exceptions are not caught here and reach the caller unwrapped.
			boolean reportFlag = SMSProtocolController.msgReport(in, out , buffer ,result , eofWaitCount , eofWaitInterval);
			current = System.currentTimeMillis();
			if(reportFlag) {
				// get string type report message
				String serial = new String(buffer, 0 , 16).trim();
				String telInfo = new String(buffer, 16 , 8).trim();
				String rptDate = new String(buffer, 24 , 16).trim();
				String rslt = new String(buffer, 40 , 2).trim();
				
				if(logger_report.isInfoEnabled()) {
					logger_report.info(resource.getBundle("report.receive", serial , telInfo ,rptDate, rslt));
				}
				result.pushReport(serial, telInfo , rptDate , rslt , useBuffer);
				return true;
			}
			if(logger_report.isDebugEnabled()) {
				logger_report.debug(resource.getBundle("ping.receive"));
			}
		} finally {
			// Reset on every exit, whether a report, a ping, or an exception.
			current = -1;
		}
		return false;
	}
}
