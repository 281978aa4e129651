/*
 * An ordered set of filters that is itself a session listener; incoming data passes through it
 * with fireIncomming and outgoing data with fireOutgoing.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListener;

public interface IoFilterChain extends IoSessionEventListener {

    IoFilterAdviser getAdviser();

    void fireIncomming(IoSession session, CommunicationBuffer array)
            throws Throwable;

    void fireOutgoing(IoSession session, CommunicationBuffer array,
            boolean forceSend) throws Throwable;
}
