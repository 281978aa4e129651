/*
 * Queues MMS send requests. pushLog turns one main row plus its content rows into a new
 * MMSSendStruct and pushes it. Waits for room are logged to mms_send, and debug traces go to
 * mms_tran.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.util.ISelector;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.util.ReuseArrayBuffer;

import org.apache.log4j.Logger;

public class MMSSendBuffer extends ReuseArrayBuffer<MMSSendStruct>
{
	
	private static final MessageResource resource = MessageResource.getResource(MMSSendBuffer.class);
	
	private static final Logger logger = Logger.getLogger("mms_send");
	
	private static final Logger tran = Logger.getLogger("mms_tran");
	
	@Override
	protected long getFullWaitTime(MMSSendStruct t)
	{
		logger.info(resource.getBundle("buffer.full.wait", t.toString()));
		return 10000L;
	}
	
	public void pushLog(ISelector main, ISelector contents) throws Exception
	{
		
		if(DebugEchoEvent.isEnable()){
			tran.debug(resource.getBundle("push.to.buffer.grp.start",main.getParameter("TRAN_PR")));
		}
		// setMainInfo must come first because it clears the content list; setContentsInfo then
		// appends, so the message text, if any, stays first. An exception while reading the
		// contents propagates, and nothing is pushed.
		MMSSendStruct info = new MMSSendStruct();
		info.setMainInfo(main);
		info.setContentsInfo(contents);
		push(info);
	}

}
