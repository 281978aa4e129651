package com.melrebex.magent.adapter;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.magent.AuthFailException;
import com.melrebex.magent.MelrebexException;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.ServerCommunicationException;
import com.melrebex.magent.UnknownCommunicationException;
import com.melrebex.magent.config.MagentConfig;
import com.melrebex.magent.struct.MMSProtocolController;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSSendStruct;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class which process send and report data of MELREBEX MMS's protocol.
 *
 */
public class MMSAdapter extends AbstractSendAdapter {
	
	/**
	 * This class's specific resource object.
	 */
	private static final MessageResource resource = MessageResource.getResource(MMSAdapter.class);
	
	/**
	 * Logger for send
	 */
	private static final Logger logger_send = Logger.getLogger("mms_send");
	
	/**
	 * Logger for report
	 */
	private static final Logger logger_report = Logger.getLogger("mms_report");
	
	/**
	 * Logger for common.
	 */
	private static final Logger logger_common = Logger.getLogger("common");
	
	/**
	 * a few param buffer for MMS specific protocol
	 */
	final HashMap<String,String> map = new HashMap<String,String>();
	
	/**
	 * define protocol
	 */
	final MMSProtocolController controller = MMSProtocolController.getInstance();

	/**
	 * {@inheritDoc}
	 */
	public int getType() {
		return 2;
	}

	/**
	 * assign socket instance to controller
	 * 
	 * @throws MelrebexException error
	 */
	@Override
	protected void initConnection() throws MelrebexException {
		controller.setStream(in,out);
	}

	/**
	 * prepare send
	 * 
	 * @throws MelrebexException 
	 */
	@Override
	protected void auth() throws MelrebexException {
		// The controller sends REPORT:N on a send connection and REPORT:Y on a report connection.
		try {
			//
			// call MMS protocol specific method
			controller.auth(auth, map, send);
			if(send) {
				logger_send.info(resource.getBundle("sender.login.success" , auth.getIdS()));
			} else {
				logger_report.info(resource.getBundle("report.login.success" , auth.getIdS()));
			}
		} catch (AuthFailException afe) {
			//
			// auth fail
			if(send) {
				logger_send.error(resource.getBundle("sender.auth.fail", auth.getIdS() , auth.getPassS(), afe.toString()));
			} else {
				logger_report.error(resource.getBundle("report.auth.fail", auth.getIdS() , auth.getPassS(), afe.toString()));
			}
			// A rejected login is rethrown as it is, and the connection is not released here,
			// unlike in the generic branch below.
			throw afe;
		} catch (Throwable thw) {
			// release process
			if(DebugEchoEvent.isEnable()) CommonLogGW.debug(">>> DEBUG initializeConnection >>>", 
					new Throwable("releaseConnection call"));
			// Any other failure releases the connection first. MelrebexExceptions pass through
			// unchanged, and everything else is wrapped in AuthFailException.
			releaseConnection();
			if(thw instanceof MelrebexException) {
				throw (MelrebexException)thw;
			}
			throw new AuthFailException(resource.getBundle("auth.communication.unknown.error"), thw);
		}
	}
	
	/**
	 * check connection state
	 * 
	 * @throws MelrebexException 
	 */
	@Override
	protected void ping() throws MelrebexException {
		// current is stamped only after the ping reply has been read, so a failed ping leaves the
		// previous value.
		try {
			// call MMS protocol specific method
			controller.ping(map);
			current = System.currentTimeMillis();
			if(send) {
				logger_send.debug(resource.getBundle("ping.send"));
			}
		} catch (Throwable thw) {
			if(thw instanceof MelrebexException) {
				throw (MelrebexException)thw;
			}
			throw new ServerCommunicationException(resource.getBundle("ping.communication.error"), thw);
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
	 * send MMS message
	 * 
	 * @param struct data
	 * @throws EOFException 
	 */
	public synchronized Map<String,String> send(MMSSendStruct struct) throws EOFException {
		initializeConnection();
		try {
			// check property and call appropriate method.
			String sendEncryption = MagentConfig.getProperty("mms.sendAllEncrypt","false");
			// The property is read on every send. Only the exact, case-sensitive value "true"
			// selects the encrypted three-block path.
			if(sendEncryption.equals("true")) {
				controller.msgSendCrypt(struct, map, eofWaitCount , eofWaitInterval);
			} else {
				controller.msgSend(struct, map, eofWaitCount , eofWaitInterval);
			}
		} catch (EOFException EOF) {
			// EOFException passes through unwrapped and unlogged, so callers can tell end of
			// stream apart from other failures.
			throw EOF;
		} catch (Throwable thw) {
			logger_send.error(resource.getBundle("send.execute.error"), thw);
			if(thw instanceof MelrebexException) {
				throw (MelrebexException)thw;
			}
			throw new UnknownCommunicationException(resource.getBundle("send.communication.unknown.error"), thw);
		}
		current = System.currentTimeMillis();
		// The returned map is this adapter's own field and the next exchange refills it, so read
		// it before calling again.
		return map;
	}
	
	/**
	 * 
	 * @param result MMS specific report data object
	 * @param count wait count
	 * @param interval wait interval
	 * @return true receive message/false ping
	 * @throws EOFException 
	 */
	public synchronized boolean receiveReport(MMSReportBuffer result , int count , long interval) throws EOFException {
		initializeConnection();
		// current is set while waiting for a report, and the finally below resets it to -1
		// whatever the outcome.
		current = System.currentTimeMillis();
		boolean report = false;
		try {
			report = controller.msgReport(result, map, count , interval);
		} catch (EOFException EOF) {
			throw EOF;
		} catch (Throwable thw) {
			logger_report.error(resource.getBundle("report.communication.unknown.error"), thw);
			if(thw instanceof MelrebexException) {
				throw (MelrebexException)thw;
			}
			throw new UnknownCommunicationException(resource.getBundle("report.communication.unknown.error"), thw);
		} finally {
			current = -1;
		}
		// false means the server sent a ping, which the controller has already answered with PONG.
		// No report fields are read.
		if(!report) {
			//
			// OK. ping response
			logger_report.debug(resource.getBundle("ping.receive"));
			return false;
		}
		
		String mKey = StringUtils.trim(map.get("KEY"));
		String mCode = StringUtils.trim(map.get("CODE"));
		String mTime = StringUtils.trim(map.get("TIME")); 
		String mDesc = StringUtils.trim(map.get("DESC"));
		String mNet = StringUtils.trim(map.get("NET"));
		// The default is true, and unlike mms.sendAllEncrypt this check ignores case.
		boolean useBuffer = MagentConfig.getProperty("mms.report.use.buffer","true")
							.equalsIgnoreCase("true");
		result.setReportLog(mKey, mCode, mTime, mDesc , mNet, useBuffer);
		logger_report.info(resource.getBundle("report.receive", mKey , mNet , mTime , mCode , mDesc));
		return true;
	}
}
