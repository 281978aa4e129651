/*
 * Base for acceptors that adds a configurable bind-fail-wait-time, 10000 unless set, on top of
 * IoServiceBase listener handling.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.annotation.MemberField;

public abstract class IoAcceptorAdapter<CONFIG extends IoAcceptorConfig> extends IoServiceBase implements IoAcceptor<CONFIG> {

	public final long getBindFailWaitTime() {
		return bindFailWaitTime;
	}

	@MemberField(elementName = "bind-fail-wait-time")
	long bindFailWaitTime = 10000;
}
