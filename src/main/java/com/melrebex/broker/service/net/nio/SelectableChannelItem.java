/*
 * Immutable holder that carries one selected channel, its attachment and an operation type code to
 * the invoker, which reads 1 as accept, 2 read, 3 write and 4 connect.
 */
package com.melrebex.broker.service.net.nio;

import java.nio.channels.SelectableChannel;

public class SelectableChannelItem {
	final SelectableChannel channel;
	final Object attach;
	final Integer type;
	public SelectableChannelItem(SelectableChannel channel, Object attach, Integer type) {
		this.channel = channel;
		this.attach = attach;
		this.type = type;
	}
}
