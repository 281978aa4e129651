/*
 * An IoServiceBase whose close does nothing; DummySession uses it as its owning service.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.service.net.core.IoServiceBase;

import java.io.IOException;

public final class DummyIoService extends IoServiceBase {

	@Override
	public void close() throws IOException {}
}
