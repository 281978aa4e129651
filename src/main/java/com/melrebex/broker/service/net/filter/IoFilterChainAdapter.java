/*
 * Runs a configured list of filters over session traffic and passes session events on to every
 * filter. Incoming data goes through the filters first to last, and outgoing data last to first.
 * Either pass stops early once the buffer has nothing left. When a filter fails, every filter is
 * told through exceptionCaught before the error is handed to ExceptionGW.filterThrowable.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IdleStatus;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListenerAdapter;

import java.util.ArrayList;

public abstract class IoFilterChainAdapter extends IoSessionEventListenerAdapter implements IoFilterChain {

    @Override
    public void fireIncomming(IoSession session, CommunicationBuffer array)
            throws Exception {

        ArrayList<IoFilter> list = this.filters;
        final int length = list.size();

        int i;
        try {
            for (i = 0; i < length; i++) {
                IoFilter filter = list.get(i);
                filter.filterIncomming(session, array);
                // An empty buffer means this filter kept everything, such as an incomplete frame,
                // so later filters are skipped.
                if (array.getRemain() == 0) {
                    break;
                }
            }
        } catch (Throwable thw) {
            this.exceptionCaught(session, thw);
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("incomming.filter.error"), thw);
        }
    }

    @Override
    public void fireOutgoing(IoSession session, CommunicationBuffer array,
            boolean flush) throws Exception {

        try {
            ArrayList<IoFilter> list = this.filters;
            int length = list.size();
            // The index counts down from the size, so with three filters the order is 2, 1, 0.
            for (int i = length; i > 0;) {
                IoFilter filter = list.get(--i);
                filter.filterOutgoing(session, array, flush);
                if (array.getRemain() == 0) {
                    break;
                }
            }
        } catch (Throwable thw) {
            this.exceptionCaught(session, thw);
            CommonLogGW.error("outgoing.filter.error", thw);
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("outgoing.filter.error"), thw);
        }
    }

    @Override
    public final IoFilterAdviser getAdviser() {

        // With no filters there is no adviser and null is returned; otherwise the first filter's
        // adviser is used.
        if (this.filters.size() == 0) {
            return null;
        }
        return this.filters.get(0).getAdvisor();
    }

    /**
     * Filled from repeated filter configuration elements, and the order here is the incoming
     * order.
     */
    @MemberField(clazz = IoFilter.class, elementName = "filter")
    final ArrayList<IoFilter> filters = new ArrayList<IoFilter>();

    @MemberField
    boolean dumpSession = false;

    @Override
    public final void sessionCreated(IoSession session) {

        // Logged before any filter sees the session, while sessionClosed logs only after all
        // filters have run.
        CommonLogGW.info(ResourceContext.getBundledMessage("session.create", session.toString()));

        ArrayList<IoFilter> list = this.filters;
        int length = list.size();
        for (int i = 0; i < length;) {
            IoFilter filter = list.get(i++);
            filter.sessionCreated(session);
        }
    }

    @Override
    public final void sessionClosed(IoSession session) {

        ArrayList<IoFilter> list = this.filters;
        int length = list.size();
        for (int i = 0; i < length;) {
            IoFilter filter = list.get(i++);
            filter.sessionClosed(session);
        }

        // On an async daemon thread a new Throwable is passed along with the log message; on any
        // other thread, null.
        CommonLogGW.info(ResourceContext.getBundledMessage("session.close", session.toString()),
                ThreadAttribute.isAsyncDeamon() == true ? new Throwable()
                        : null);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {

        CommonLogGW.info(ResourceContext.getBundledMessage("session.idle", session.toString(), status.toString()),
                ThreadAttribute.isAsyncDeamon() == true ? new Throwable()
                        : null);

        ArrayList<IoFilter> list = this.filters;
        int length = list.size();
        for (int i = 0; i < length;) {
            IoFilter filter = list.get(i++);
            filter.sessionIdle(session, status);
        }
    }

    @Override
    public final void dispose(IoSession session) {

        ArrayList<IoFilter> list = this.filters;
        for (int i = 0, length = list.size(); i < length;) {
            IoFilter filter = list.get(i++);
            filter.dispose(session);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {

        ArrayList<IoFilter> list = this.filters;
        // Both fire methods call this on failure, so every filter hears of an error raised by any
        // one of them.
        for (int i = 0, length = list.size(); i < length;) {
            IoFilter filter = list.get(i++);
            filter.exceptionCaught(session, cause);
        }
    }
}
