/*
 * Writes a goodbye line and interrupts the calling session; nothing else is stopped.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.service.net.core.IoSession;

public final class ExitCommandEntry extends CommandEntry
{
	public final static String GOOD_BYE_MESSAGE="bye~";
	
	@Override public final void execute(IoSession s, String[] command) throws Throwable {
		s.write(GOOD_BYE_MESSAGE);
		// only session interrupt!
		s.interrupt();
	}
}
