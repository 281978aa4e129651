/*
 * Queues outgoing messages. pushLog builds a fresh SMSSendStruct from the selector's named
 * parameters through SMSProtocolController.setStruct and pushes it into this reusable buffer.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.util.ISelector;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.util.ReuseArrayBuffer;

import org.apache.log4j.Logger;

public class SMSSendBuffer extends ReuseArrayBuffer<SMSSendStruct> {

    private static final MessageResource resource = MessageResource.getResource(SMSSendBuffer.class);
    
    private static final Logger logger = Logger.getLogger("sms_send");

    /**
     * Logs the pending element and returns a fixed 10000 as the wait value for the base buffer.
     */
    @Override
    protected long getFullWaitTime(SMSSendStruct elm) {
        logger.info(resource.getBundle("sms.send.buffer.full.wait", elm.toString()));
        return 10000;
    }

    public void pushLog(ISelector selector) {
        SMSSendStruct struct = new SMSSendStruct();

        if (DebugEchoEvent.isEnable()) {
            // The serial is read from the selector only when debug echo is on.
            logger.debug(resource.getBundle("push.to.buffer", selector.getParameter("TRAN_PR")));
        }

        SMSProtocolController.setStruct(struct, selector);
        this.push(struct);
    }
}
