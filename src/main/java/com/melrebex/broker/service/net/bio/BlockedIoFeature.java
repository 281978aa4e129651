/*
 * Blocking transport for one session: raw streams, plus a read that waits up to the given time and
 * returns the received data as a CommunicationBuffer.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoFeature;

import java.io.InputStream;
import java.io.OutputStream;

public interface BlockedIoFeature extends IoFeature {
	public OutputStream getOutputStream();
	public InputStream getInputStream();
	//wait 만큼 기다려서 read 진행
	public CommunicationBuffer read(long wait) throws Exception;
}
