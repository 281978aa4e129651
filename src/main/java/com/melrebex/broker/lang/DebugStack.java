/*
 * Builds a debug text of the current thread's stack frames above a chosen class, headed by a
 * label, the thread name and a millisecond timestamp, with an optional cause appended. Every
 * public make overload funnels into make(String, String, String), which borrows a pooled buffer
 * from ResourceContext, lets the private make and generateString fill it, and returns the buffer
 * in a finally block.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.Descripter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * show debug-level stack-trace.
 */
public final class DebugStack {

    /**
     * return stack trace. collect stack trace from caller to this method called.
     *
     * @param separater header message
     *
     * @return stack trace message.
     */
    public static final String make(String separater) {
        return make(separater, null);
    }

    /**
     * return stack trace. collect stack trace from index-class to this method called.
     *
     * @param separater header message
     * @param index stack trace collecting start-class (fully qualified class name)
     *
     * @return stack trace message.
     */
    public static final String make(String separater, String index) {
        return make(separater, index, Constant.BLANK_STRING);
    }

    public static final String make(String separater, String index, Throwable thw) {
        return make(separater, index, Descripter.makeDescription(thw));
    }

    public static final String make(String separater, String index, String cause) {
        /** Appendable buffer **/
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            // The header reads separater:threadName/yyyy-MM-dd HH:mm:ss.SSS, and a null separater
            // prints as "null".
            make(buffer, index, new StringBuilder(String.valueOf(separater)).append(":").append(Thread.currentThread().getName()).append
                    ("/").append(getFullTime()).toString(), cause);
            return buffer.toString();
        } catch (Throwable thw) {
            // Any failure while building falls back to separater-cause with no trace.
            return separater.concat("-").concat(String.valueOf(cause));
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    private static final void make(Appendable buffer, String index, String separater, String cause)
            throws IOException {
        // A null index selects this class, so the trace starts with the caller of DebugStack.
        generateString(buffer, index == null ? DebugStack.class.getName() : index, separater);
        if (cause != null) {
            buffer.append(Constant.LINE_SEPERATOR);
            buffer.append("Cause");
            buffer.append(Constant.LINE_SEPERATOR);

            // Longer causes are cut to their first 4000 characters and followed by a line holding
            // "...".
            if (cause.length() > 4000) {
                buffer.append(cause.substring(0, 4000));
                buffer.append(Constant.LINE_SEPERATOR);
                buffer.append("...");
            } else {
                buffer.append(cause);
            }
        }
    }

    public static final SimpleDateFormat full_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Date myDate = new Date();
    /**
     * Synchronized because the shared Date and SimpleDateFormat are mutable and not safe for
     * concurrent use.
     */
    public static final synchronized String getFullTime() {
        myDate.setTime(System.currentTimeMillis());
        return full_time.format(myDate);
    }

    private static final void generateString(Appendable buffer, String index, String separater) throws IOException  {
        // trace caller
        StackTraceElement[] elms = Thread.currentThread().getStackTrace();
        buffer.append(Constant.LINE_SEPERATOR);
        buffer.append(separater);
        buffer.append(Constant.LINE_SEPERATOR);
        boolean found = false;
        // Frames are skipped until one of class index appears; after that every frame of another
        // class is printed. Example: frames getStackTrace, generateString, make, make, Caller.run,
        // Main.main with index null print only Caller.run and Main.main. If index never appears,
        // only the header is written.
        for (int i = 0; i < elms.length; i++) {
            StackTraceElement elm = elms[i];
            if (elm.getClassName().equals(index)) {
                found = true;
            } else if (found) {
                buffer.append("\tat ");
                buffer.append(elm.toString());
                buffer.append(Constant.LINE_SEPERATOR);
            }
        }
    }
}
