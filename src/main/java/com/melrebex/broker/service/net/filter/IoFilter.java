/*
 * Contract for one stage of a session's filter chain: it transforms inbound and outbound
 * CommunicationBuffer contents and also receives session events.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListener;

import java.io.InputStream;
import java.io.OutputStream;

public interface IoFilter extends IoSessionEventListener {

    void copyIncomingContents(InputStream from, OutputStream to, int size)
            throws Exception;

    /**
     * In AbstractSerialIoFilter, selected is the whole length buffered at flush time.
     */
    void copyOutgoingContents(InputStream from, OutputStream to, int selected)
            throws Exception;

    /**
     * 수신 정보를 조정한다.
     */
    void filterIncomming(IoSession session, CommunicationBuffer array)
            throws Throwable;

    void filterOutgoing(IoSession session, CommunicationBuffer array,
            boolean flush) throws Throwable;

    /**
     * The chain asks only its first filter for this.
     */
    IoFilterAdviser getAdvisor();
}
