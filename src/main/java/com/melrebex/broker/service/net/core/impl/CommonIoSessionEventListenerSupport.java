/*
 * Default session event handler that logs idle and error events and decides whether to interrupt
 * the session. Three flags, bound from configuration elements, choose whether idleness
 * disconnects, whether errors disconnect, and whether the error log carries the stack trace. Each
 * handler first runs the inherited behavior through super, then logs, then interrupts where the
 * flags call for it.
 */
package com.melrebex.broker.service.net.core.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.IdleStatus;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListenerSupportAdapter;
import com.melrebex.broker.util.ArrayUtilities;

public final class CommonIoSessionEventListenerSupport extends IoSessionEventListenerSupportAdapter {

    // error categories that always interrupt the session
    private static final int[] INTERRUPT_EXCEPTIONS = new int[] { 262144, 196608 };

    @MemberField(elementName = "disconnect-when-exception-detect")
    boolean disconnectOnError = true;

    @MemberField(elementName = "disconnect-when-idle-detect")
    boolean disconnectWhenIdleDetect = true;

    @MemberField(elementName = "logging-error-stack")
    boolean loggingStack = true;

    /**
     * Overridden with an empty body, so a rebuild request does nothing here.
     */
    @Override
    protected final void rebuildListeners() {}

    /** 아이들 정보를 호출한다 */
    @Override
    public final void sessionIdle(IoSession session, IdleStatus status) {

        super.sessionIdle(session, status);
        if (this.disconnectWhenIdleDetect == true) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("interrupt.idle.session", session.toString(),
                    String.valueOf(status)));
            session.interrupt();
        }
    }

    /** 에러가 발생했을 때 처리한다 */
    @Override
    public final void exceptionCaught(IoSession session, Throwable cause) {

        super.exceptionCaught(session, cause);

        // With the flag on, the Throwable goes to the logger whole; otherwise only its toString
        // text is added to the message.
        if (this.loggingStack == true) {
            CommonLogGW.error(ResourceContext.getBundledMessage("exception.caught", session.toString()), cause);
        } else {
            CommonLogGW.error(ResourceContext.getBundledMessage("exception.caught", session.toString(),
                    cause.toString()));
        }
        if (this.disconnectOnError == true) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("interrupt.error.session", session.toString()));
            session.interrupt();
        } else {
            // With disconnect-on-error off, the session is still interrupted when the error
            // category is listed in INTERRUPT_EXCEPTIONS. Any other category gives a negative
            // index, and the session stays open.
            int cata = ExceptionGW.getErrorCatagory(cause);
            if (ArrayUtilities.findArrayIndex(INTERRUPT_EXCEPTIONS, cata) >= 0) {
                session.interrupt();
            }
        }
    }
}
