/*
 * Writes a text thread dump of a ThreadMXBean to an OutputStream: a header, every live thread
 * through ThreadMXBeanUtil.printThreadInfo, then either a no-deadlock message or a deadlock
 * message followed by the deadlocked threads. Every piece of label text comes from a byte-array
 * field that starts as ThreadMXBeanUtil's default. Each can be replaced by a string configuration
 * element, which validateStreamThreadBeanFormatter converts to bytes; that conversion must run
 * after the strings are set and before format, or the defaults are written. The Throwable overload
 * writes only the stack frames of an error.
 */
package com.melrebex.broker.service.jmx.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.ThreadMXBeanUtil;
import com.melrebex.broker.service.jmx.thread.ThreadInfoAdapter;
import com.melrebex.broker.service.jmx.thread.ThreadMXBeanFormatter;

import java.io.OutputStream;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * OutputStream 으로 format 된 스레드 정보를 출력함.<br>
 * write(byte[] bytes) 할때 출력되는 문자열종류를 지정할 수 있다.
 *
 */
public class StreamThreadBeanFormatter implements ThreadMXBeanFormatter<OutputStream> {
    
    @Override
    public void format(ThreadMXBean tmbean, OutputStream out) throws Throwable {
        // Locks the bean so concurrent dumps through the same instance do not interleave their
        // output.
        synchronized (tmbean) {
            // Print the dump header.
            out.write(dumpHeaderArray);
            
            // Get all threads ids and info for theme.
            long[] tids = tmbean.getAllThreadIds();
            // Full stack depth is requested; threads that ended after the ids were read give null
            // entries, skipped below.
            ThreadInfo[] tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);

            // Print thread infos.
            for (ThreadInfo ti : tinfos) {
                if (ti == null)
                    continue;
                ThreadMXBeanUtil.printThreadInfo(
                        ThreadInfoAdapter.wrap(ti), 
                        out,
                        headerThreadIdArray,
                        headerThreadInArray,
                        headerLockOnArray,
                        headerStateSuspendedArray,
                        headerStateNativeRunningArray,
                        headerStateOwnedByArray,
                        indicatorStackAtArray,
                        indicatorNativeMethodArray,
                        indicatorUnknownSourceLineMethodArray
                );
            }

            // Check for deadlocks and print only the threads that in the deadlock.
            tids = tmbean.findMonitorDeadlockedThreads();
            // Null from findMonitorDeadlockedThreads means no monitor deadlock; the dump then ends
            // with the no-deadlock message.
            if (tids == null) {
                out.write(noDeadLockFoundArray);
                return;
            }
            
                
            // Print deadlock info.
            out.write(deadLockFoundArray);
            // Deadlocked threads were already printed in the full list and are printed again here
            // in the same layout.
            tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
          
            for (ThreadInfo ti : tinfos) {
                ThreadMXBeanUtil.printThreadInfo(
                        ThreadInfoAdapter.wrap(ti), 
                        out,
                        headerThreadIdArray,
                        headerThreadInArray,
                        headerLockOnArray,
                        headerStateSuspendedArray,
                        headerStateNativeRunningArray,
                        headerStateOwnedByArray,
                        indicatorStackAtArray,
                        indicatorNativeMethodArray,
                        indicatorUnknownSourceLineMethodArray
                );
            }
        }
    } // end of format()
    
    /**
     * Writes only the frames, without the exception class or message; a write failure is logged
     * under "announce.error" instead of being thrown.
     */
    @Override
    public void format (Throwable thw, OutputStream out) {
        try {
            ThreadMXBeanUtil.publishStackTrace(
                    thw.getStackTrace(), 
                    out,
                    indicatorStackAtArray,
                    indicatorNativeMethodArray,
                    indicatorUnknownSourceLineMethodArray
            );
        } catch (Exception e) {
            CommonLogGW.error("announce.error", e);
        }
    } // end of format()
    
    /**
     * Each array starts as the matching ThreadMXBeanUtil constant and is replaced only where a
     * configured string exists.
     */
    byte[] dumpHeaderArray = ThreadMXBeanUtil.HEADER_DUMP;
    byte[] noDeadLockFoundArray = ThreadMXBeanUtil.MESSAGE_NO_DEADLOCK_FOUND;
    byte[] deadLockFoundArray = ThreadMXBeanUtil.MESSAGE_DEADLOCK_FOUND;
    byte[] headerThreadIdArray = ThreadMXBeanUtil.HEADER_ID;
    byte[] headerThreadInArray = ThreadMXBeanUtil.HEADER_IN;
    byte[] headerLockOnArray = ThreadMXBeanUtil.HEADER_ON_LOCK;
    byte[] headerStateSuspendedArray = ThreadMXBeanUtil.HEADER_SUSPENDED;
    byte[] headerStateNativeRunningArray = ThreadMXBeanUtil.HEADER_RUNNING_NATIVE;
    byte[] headerStateOwnedByArray = ThreadMXBeanUtil.HEADER_OWNED_BY;
    byte[] indicatorStackAtArray = ThreadMXBeanUtil.HEADER_AT;
    byte[] indicatorNativeMethodArray = ThreadMXBeanUtil.HEADER_NATIVE_METHOD;
    byte[] indicatorUnknownSourceLineMethodArray = ThreadMXBeanUtil.HEADER_UNKNOWN_SOURCE;
    
    @ValidationMethod 
    public final void validateStreamThreadBeanFormatter() {
        // Configured strings are written exactly as given, encoded with the platform charset; the
        // defaults for the three dump messages end in CR LF, so a configured replacement needs its
        // own line ending.
        if (dumpHeader != null)
            dumpHeaderArray = dumpHeader.getBytes();
        
        if (noDeadLockFound != null)
            noDeadLockFoundArray = noDeadLockFound.getBytes();
        if (deadLockFound != null)
            deadLockFoundArray = deadLockFound.getBytes();
        
        if (headerThreadId != null)
            headerThreadIdArray = headerThreadId.getBytes();
        if (headerThreadIn != null)
            headerThreadInArray = headerThreadIn.getBytes();
        if (headerLockOn != null)
            headerLockOnArray = headerLockOn.getBytes();
        if (headerStateSuspended != null)
            headerStateSuspendedArray = headerStateSuspended.getBytes();
        if (headerStateNativeRunning != null)
            headerStateNativeRunningArray = headerStateNativeRunning.getBytes();
        if (headerStateOwnedBy != null)
            headerStateOwnedByArray = headerStateOwnedBy.getBytes();
        
        if (indicatorStackAt != null)
            indicatorStackAtArray = indicatorStackAt.getBytes();
        if (indicatorNativeMethod != null)
            indicatorNativeMethodArray = indicatorNativeMethod.getBytes();
        if (indicatorUnknownSourceLineMethod != null)
            indicatorUnknownSourceLineMethodArray = indicatorUnknownSourceLineMethod.getBytes();
    } // end of validateStreamThreadBeanFormatter()
    
    /**
     * String forms bound from the configuration elements; null means keep the default fragment.
     */
    @MemberField(elementName  = "dump-header") String dumpHeader = null;
    @MemberField(elementName  = "dead-lock-not-found") String noDeadLockFound = null;
    @MemberField(elementName  = "dead-lock-found") String deadLockFound = null;
    
    @MemberField(elementName  = "header-thread-id") String headerThreadId = null;
    @MemberField(elementName  = "header-thread-in")  String headerThreadIn  = null;
    @MemberField(elementName  = "header-lock-on")  String headerLockOn  = null;
    @MemberField(elementName  = "header-state-suspended") String headerStateSuspended = null;
    @MemberField(elementName  = "header-state-native-running")  String headerStateNativeRunning  = null;
    @MemberField(elementName  = "header-state-owned-by")  String headerStateOwnedBy  = null;
    
    @MemberField(elementName  = "indicator-stack-at")  String indicatorStackAt  = null;
    @MemberField(elementName  = "indicator-native-method")  String indicatorNativeMethod  = null;
    @MemberField(elementName  = "indicator-unknown-source-line-method")  String indicatorUnknownSourceLineMethod  = null;
} // end of StreamThreadBeanFormatter class
