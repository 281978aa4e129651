/*
 * Passes every message that reaches a session to the shared MessageDelegateService through broke,
 * then reports false from messageArrived, whatever the delegate did with it.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.service.net.MessageDelegateService;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListenerAdapter;

public final class BrokeMessageEventListener extends IoSessionEventListenerAdapter {

	@Override
	public final boolean messageArrived(IoSession session, Object message) {

		MessageDelegateService.getService().broke(session, message);
	    return false;
	}
}
