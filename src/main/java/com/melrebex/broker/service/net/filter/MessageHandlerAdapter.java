/*
 * Casts each arrived message to T and hands it to messageArrive. Any Throwable, including one from
 * a failed cast, is sent to messageArriveError and turned into false.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListenerAdapter;

@SuppressWarnings("unchecked")
public abstract class MessageHandlerAdapter<T> extends IoSessionEventListenerAdapter implements MessageHandler<T> {

    @Override
    public final boolean messageArrived(IoSession session, Object message) {

        try {
            // The cast is unchecked here, so a message of the wrong type fails inside the subclass
            // call, still within the try.
            return this.messageArrive(session, (T)message);
        } catch (Throwable thw) {
            this.messageArriveError(session, (T)message, thw);
            return false;
        }
    }
    
    protected abstract boolean messageArrive(IoSession session, T message) throws Throwable;
    
    /**
     * Default error path: it first notifies the session's configured event listener, then logs the
     * message text together with the cause.
     */
    protected void messageArriveError(IoSession session, T message, Throwable thw) {
        
        session.getConfig().getEventListener().exceptionCaught(session, thw);
        CommonLogGW.error(ResourceContext.getBundledMessage("data.filter.error", message.toString()), thw);
    }
}
