/*
 * Renders thread details and stack traces as text bytes on an OutputStream, laid out like a JVM
 * thread dump, and reads attributes from an MBeanServer. The short overloads supply the default
 * byte fragments declared here and delegate to the full printThreadInfo. That method writes a
 * header line, an optional lock-owner line, then the frames through publishStackTrace. toString
 * buffers one thread's output in a pooled byte stream and returns it as text. getAttribute wraps
 * MBeanServer.getAttribute and returns null on any failure, passing the error to ExceptionGW only
 * when asked to.
 */
package com.melrebex.broker.service.jmx;

import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.jmx.thread.ThreadInfoAdapter;

import java.io.OutputStream;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class ThreadMXBeanUtil {
    public static final String HEADER_DUMP_STR                   = "Full Java thread dump";
    /**
     * The three dump-level messages get a CR LF appended here, while per-thread lines end with
     * Constant.NEW_LINE_BYTES instead; all fragments are encoded with the platform default
     * charset.
     */
    public static final byte[] HEADER_DUMP                       = HEADER_DUMP_STR.concat("\r\n").getBytes();
    public static final String MESSAGE_NO_DEADLOCK_FOUND_STR     = "No deadlock found.";
    public static final byte[] MESSAGE_NO_DEADLOCK_FOUND         = MESSAGE_NO_DEADLOCK_FOUND_STR.concat("\r\n").getBytes();
    public static final String MESSAGE_DEADLOCK_FOUND_STR        = "Deadlock found.";
    public static final byte[] MESSAGE_DEADLOCK_FOUND            = MESSAGE_DEADLOCK_FOUND_STR.concat("\r\n").getBytes();
    /**
     * Fragments carry their own leading spaces so they can follow the previous value directly,
     * e.g. thread "main" with id 1 in RUNNABLE prints "main" Id=1 in RUNNABLE.
     */
    public static final byte[] HEADER_ID                         = " Id=".getBytes();
    public static final byte[] HEADER_IN                         = " in ".getBytes();
    public static final byte[] HEADER_ON_LOCK                    = " on lock=".getBytes();
    public static final byte[] HEADER_SUSPENDED                  = "  (suspended)".getBytes();
    public static final byte[] HEADER_RUNNING_NATIVE             = "  (running in native)".getBytes();
    public static final byte[] HEADER_OWNED_BY                   = " owned by ".getBytes();
    public static final byte[] HEADER_AT                         = "at ".getBytes();
    public static final byte[] HEADER_NATIVE_METHOD              = "(Native Method)".getBytes();
    public static final byte[] HEADER_UNKNOWN_SOURCE             = "(Unknown Source)".getBytes();

    /**
     * release
     *
     * @param bean
     */
    public final static void release(ThreadMXBean bean) {
    }
    
    /**
     * toString
     *
     * @param  ti
     * @return String
     * @throws Exception
     */
    public final static String toString(ThreadInfo ti) throws Exception {
        // Wrapping in the adapter lets both overloads share one formatting path.
        return toString(ThreadInfoAdapter.wrap(ti));
    }
    
    /**
     * toString
     *
     * @param  ti
     * @return String
     * @throws Exception
     */
    public final static String toString(ThreadInfoAdapter ti) throws Exception {
        // Declared outside the try so the finally block can reach it; it stays null if getInstance
        // throws.
        ExtendedByteArrayOutputStream out = null;
        try {
            out = ExtendedByteArrayOutputStream.getInstance();
            printThreadInfo(ti, out);
            // The return value is computed before the finally block closes the stream, so the text
            // is captured first.
            return out.toString();
        } finally {
            ObjectFinalizer.close(out);
        }
    }//end of toString()

    /**
     * printThreadInfo
     *
     * @param  ti
     * @param  out
     * @throws Exception
     */
    public final static void printThreadInfo(ThreadInfo ti, OutputStream out) throws Exception {
        // Delegates with the class's default fragments; callers needing other labels use the full
        // overload.
        printThreadInfo(
            ThreadInfoAdapter.wrap(ti),
            out,
            HEADER_ID,
            HEADER_IN,
            HEADER_ON_LOCK,
            HEADER_SUSPENDED,
            HEADER_RUNNING_NATIVE,
            HEADER_OWNED_BY,
            HEADER_AT,
            HEADER_NATIVE_METHOD,
            HEADER_UNKNOWN_SOURCE    
        );
    }// end of printThreadInfo()
    
    /**
     * printThreadInfo
     * 
     * @param ti
     * @param out
     * @throws Exception
     */
    public final static void printThreadInfo(ThreadInfoAdapter ti, OutputStream out) throws Exception {
        printThreadInfo(
            ti,
            out,
            HEADER_ID,
            HEADER_IN,
            HEADER_ON_LOCK,
            HEADER_SUSPENDED,
            HEADER_RUNNING_NATIVE,
            HEADER_OWNED_BY,
            HEADER_AT,
            HEADER_NATIVE_METHOD,
            HEADER_UNKNOWN_SOURCE
        );
    }// end of printThreadInfo()
    
    
    /**
     * printThreadInfo
     * 
     * @param  ti
     * @param  out
     * @param  headerThreadIdArray
     * @param  headerThreadInArray
     * @param  headerLockOnArray
     * @param  headerStateSuspendedArray
     * @param  headerStateNativeRunningArray
     * @param  headerStateOwnedByArray
     * @param  indicatorStackAtArray
     * @param  indicatorNativeMethodArray
     * @param  indicatorUnknownSourceLineMethodArray 
     *
     * @throws Exception
     */
    public final static void printThreadInfo(
        ThreadInfoAdapter ti,
        OutputStream out,
        byte[] headerThreadIdArray, 
        byte[] headerThreadInArray,
        byte[] headerLockOnArray,
        byte[] headerStateSuspendedArray,
        byte[] headerStateNativeRunningArray,
        byte[] headerStateOwnedByArray,
        byte[] indicatorStackAtArray,
        byte[] indicatorNativeMethodArray,
        byte[] indicatorUnknownSourceLineMethodArray) throws Exception {

        // Header line: quoted name, id, state, then optional lock and flags, e.g. "worker-1" Id=12
        // in BLOCKED on lock=java.lang.Object@1a2b.
        out.write((byte)'\"');
        out.write(ti.getThreadName().getBytes());
        out.write((byte)'\"');
        out.write(headerThreadIdArray);
        out.write(String.valueOf(ti.getThreadId()).getBytes());
        out.write(headerThreadInArray);
        out.write(ti.getThreadState().toString().getBytes());
        // The lock part is written only when a lock name is present.
        if (ti.getLockName() != null) {
            out.write(headerLockOnArray);
            out.write(ti.getLockName().getBytes());
        }

        if (ti.isSuspended()) {
            out.write(headerStateSuspendedArray);
        }

        if (ti.isInNative()) {
            out.write(headerStateNativeRunningArray);
        }
        out.write(Constant.NEW_LINE_BYTES);
        
        // The owner line is tab-indented and reuses the id fragment for the owner's id, giving
        // e.g. a tab then " owned by main Id=1".
        if (ti.getLockOwnerName() != null) {
            out.write((byte)'\t');
            out.write(headerStateOwnedByArray);
            out.write(ti.getLockOwnerName().getBytes());
            out.write(headerThreadIdArray);
            out.write(String.valueOf(ti.getLockOwnerId()).getBytes());
            out.write(Constant.NEW_LINE_BYTES);
        }
        
        // Frames follow the header; the extra newline leaves a blank line between threads.
        publishStackTrace(ti.getStackTrace(), out, indicatorStackAtArray, indicatorNativeMethodArray, indicatorUnknownSourceLineMethodArray);
        out.write(Constant.NEW_LINE_BYTES);
    }// end of printThreadInfo() 

    /**
     * publishStackTrace
     *
     * @param  elements
     * @param  out
     * @throws Exception
     */
    public final static void publishStackTrace(StackTraceElement[] elements, OutputStream out) throws Exception {
        publishStackTrace(
            elements,
            out,
            HEADER_AT,
            HEADER_NATIVE_METHOD,
            HEADER_UNKNOWN_SOURCE    
        );
    }// end of publishStackTrace()

    /**
     * publishStackTrace
     * 
     * @param elements
     * @param out
     * @param indicatorStackAtArray
     * @param indicatorNativeMethodArray
     * @param indicatorUnknownSourceLineMethodArray
     * @throws Exception
     */
    public final static void publishStackTrace(
        StackTraceElement[] elements,
        OutputStream out,
        byte[] indicatorStackAtArray, 
        byte[] indicatorNativeMethodArray,
        byte[] indicatorUnknownSourceLineMethodArray
        ) throws Exception {
        // Each frame becomes one tab-indented line: the "at" fragment, class name, a dot, method
        // name, then the location part.
        for (StackTraceElement ste : elements) {
            out.write((byte)'\t');
            out.write(indicatorStackAtArray);
            out.write(ste.getClassName().getBytes());
            out.write((byte)'.');
            out.write(ste.getMethodName().getBytes());
            // Native frames get the native fragment instead of a file; a non-native frame with no
            // file name gets nothing after the method name.
            if (ste.isNativeMethod()) {
                out.write(indicatorNativeMethodArray);
            } else if (ste.getFileName() != null) {
                out.write((byte)'(');
                out.write(ste.getFileName().getBytes());
                if (ste.getLineNumber() >= 0) {
                    out.write((byte)':');
                    out.write(String.valueOf(ste.getLineNumber()).getBytes());
                    out.write((byte)')');
                } else {
                    out.write(indicatorUnknownSourceLineMethodArray);
                }
            }
            out.write(Constant.NEW_LINE_BYTES);
        }
    }

    // Return null on error
    public final static Object getAttribute(MBeanServer mBeanServer, ObjectName name, String attribute) {
        // Uses failOnError false, so any failure is swallowed and the caller only sees null.
        return getAttribute(
            mBeanServer,
            name,
            attribute,
            false);
    }

    /**
     * getAttribute
     * @return Object
     */
    public final static Object getAttribute(MBeanServer mBeanServer, ObjectName name, String attribute, boolean failOnError) {
        // Catches Throwable, so errors as well as exceptions end here.
        try {
            return mBeanServer.getAttribute(name, attribute);
        } catch (Throwable thw) {
            // When failOnError is set, the message is built from bundle key "attribute.find.error"
            // with the object name and attribute and handed to ExceptionGW; if that call returns
            // normally, null is still returned.
            if (failOnError)
                ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("attribute.find.error", name.toString(), attribute), thw);
            return null;
        }
    }  // end of getAttribute()
}
