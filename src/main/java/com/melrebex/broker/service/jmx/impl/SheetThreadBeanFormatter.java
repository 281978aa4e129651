/*
 * Collects a snapshot of all threads from a ThreadMXBean into sheet tables and stores them in the
 * caller's map under keys defined in ThreadDumpBase. One sheet holds every live thread; a second
 * is added only when monitor deadlocks exist. Each thread row holds thirteen values, including a
 * nested stack sheet built by extractStack. Logging stays off unless a logging-catagory is
 * configured and validateSheetThreadBeanFormatter has run; then each thread is also rendered as
 * text through ThreadMXBeanUtil and logged. The Throwable overload stores a description of the
 * error instead.
 */
package com.melrebex.broker.service.jmx.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.LoggerFactory;
import com.melrebex.broker.service.jmx.ThreadMXBeanUtil;
import com.melrebex.broker.service.jmx.thread.ThreadDumpBase;
import com.melrebex.broker.service.jmx.thread.ThreadMXBeanFormatter;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISheet;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;

/**
 * 스레드 정보를 Sheet 객체에 설정함.<BR><BR>
 * 
 * <h4>속성</h4>
 * 
 * <ul>
 *  <li>logging-catagory : 스레드 정보를 기록할 로깅 카다로그명</li>
 * </ul>
 *
 */
public final class SheetThreadBeanFormatter extends ThreadDumpBase implements ThreadMXBeanFormatter<Map<String, Object>> {
    /**
     * Becomes true only through validateSheetThreadBeanFormatter, and only when a category is set.
     */
    boolean logging = false;
    
    @Override
    public void format(ThreadMXBean tmbean, Map<String, Object> statInfo) throws Throwable {
        
        // Locking on the bean serialises format calls that share the same bean instance, including
        // StreamThreadBeanFormatter, which locks it too.
        synchronized (tmbean) {
            // Log the date and time when this thread dump was taken.
            long currentTime = System.currentTimeMillis();
            
            if (logging) {
                LoggerFactory.getChannel().info(loggingCatagory, ResourceContext.getBundledMessage("thread.dump.start", DateUtil.getFullTime(currentTime)));        
            }
            
            ISheet sheet = null;
            try {
                // Get all threads ids and info for theme.
                long[] tids = tmbean.getAllThreadIds();
                // Integer.MAX_VALUE asks for full stack depth; threads that ended after the id
                // list was taken come back as null entries, which extractThreadInfo skips.
                ThreadInfo[] tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
                // Publish thread infos.
                sheet = extractThreadInfo(tinfos);
                // Once stored, the map holds the sheet, so the local is cleared to keep the
                // finally block from closing a sheet already handed out.
                statInfo.put(runningThreadIndex, sheet);
                sheet = null;
                
                // Check for deadlocks and publish only the threads that in the deadlock.
                tids = tmbean.findMonitorDeadlockedThreads();
                // Null means no monitor deadlock, and then the map gets no deadlock entry at all.
                if (tids == null) {
                    if (logging)
                        LoggerFactory.getChannel().info(loggingCatagory, ThreadMXBeanUtil.MESSAGE_NO_DEADLOCK_FOUND_STR);        
                    return;
                }
                
                // Publish deadlock info.
                if (logging)
                    LoggerFactory.getChannel().info(loggingCatagory, ThreadMXBeanUtil.MESSAGE_DEADLOCK_FOUND_STR);        
                tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
              
                sheet = extractThreadInfo(tinfos);
                statInfo.put(deadlockThreadIndex, sheet);
                sheet = null;
            } finally {
                ObjectFinalizer.close(sheet);
            }
        }
    } // end of format()
    
    /**
     * 오류정보를 추출함.
     *
     * @return void
     */
    @Override
    public void format (Throwable thw, Map<String, Object> statInfo) {
        // Stores a text description of the error under the error key rather than any thread data.
        statInfo.put(extractErrorIndex, Descripter.makeDescription(thw));
    } // end of format()
    
    /**
     * 스레드 정보를 Sheet 객체에 추출함.
     *
     * @param  tinfos
     * @return ISheet
     */
    private final ISheet extractThreadInfo(ThreadInfo[] tinfos) throws Throwable {
        ISheet sheet = null;
        Object[] values = null;
        ExtendedByteArrayOutputStream out = null;
        try {
            if (logging)
                out = ExtendedByteArrayOutputStream.getInstance();
            
            sheet = StreamDigesterObjectFactory.getSheetInstance();
            sheet.initTable(THREAD_STATE_INFO_HEADER);
            // The row array comes from ArrayContainer's pool and is returned in the finally block;
            // indices 0 to 12 must match the column order of THREAD_STATE_INFO_HEADER.
            values = ArrayContainer.getObjectArray(BitsUtil.getDepth(THREAD_STATE_INFO_HEADER_LENGTH));
            for (ThreadInfo ti : tinfos) {
                // Skips threads that were no longer alive when their details were requested.
                if (ti == null)
                    continue;
                values[0] = ti.getThreadName();
                values[1] = ti.getThreadId();
                values[2] = ti.getBlockedTime();
                values[3] = ti.getBlockedCount();
                values[4] = ti.getWaitedTime();
                values[5] = ti.getWaitedCount();
                values[6] = ti.getLockName();
                values[7] = ti.getLockOwnerId();
                values[8] = ti.getLockOwnerName();
                // The flags are stored as the strings "1" and "0", and the state as its
                // Thread.State ordinal, so readers must map it back through Thread.State.values().
                values[9] = ti.isInNative()?"1":"0";
                values[10] = ti.isSuspended()?"1":"0";
                values[11] = ti.getThreadState().ordinal();
                values[12] = extractStack(ti.getStackTrace());
                // The same array is overwritten for every row, with the header length passed as
                // the value count.
                sheet.appendRecord(values, THREAD_STATE_INFO_HEADER_LENGTH);
                // The stream exists only when logging is on; reset drops the previous thread's
                // text before the next one is rendered.
                if (out != null ) {
                    out.reset();
                    ThreadMXBeanUtil.printThreadInfo(ti, out);
                    LoggerFactory.getChannel().info(loggingCatagory, out.toString());
                }
            }
            
            sheet.endAppend();
            return sheet;
        } catch (Throwable thw) {
            // A partly built sheet is closed before rethrowing, so callers never receive one.
            ObjectFinalizer.close(sheet);
            throw thw;
        } finally {
            ObjectFinalizer.close(out);
            ArrayContainer.recycleObjectArray(values);
        }
    } // end of extractThreadInfo()
    
    /**
     * 스텍정보를 추출함.
     *
     * @param  stacks
     * @return ISheet
     * @throws Throwable
     */
    private final ISheet extractStack(StackTraceElement[] stacks) throws Throwable {
        // Builds one row per frame: class, method, file and line. The file may be null and the
        // line negative; both are stored as they are.
        ISheet sheet = null;
        Object[] values = null;
        try {
            sheet = StreamDigesterObjectFactory.getSheetInstance();
            sheet.initTable(THREAD_STACK_INFO_HEADER);
            values = ArrayContainer.getObjectArray(BitsUtil.getDepth(THREAD_STACK_INFO_HEADER_LENGTH));
        
            
            StackTraceElement elm;
            for (int i = 0, length = stacks.length; i < length; i++) {
                elm = stacks[i];
                values[0] = elm.getClassName();
                values[1] = elm.getMethodName();
                values[2] = elm.getFileName();
                values[3] = elm.getLineNumber();
                sheet.appendRecord(values, THREAD_STACK_INFO_HEADER_LENGTH);
            }
            sheet.endAppend();
            return sheet;
        } catch (Throwable thw) {
            ObjectFinalizer.close(sheet);
            throw thw;
        } 
    } // end of extractStack()
    
    /**
     * 로깅 카다로그명이 설정된 경우 로깅을 활성화함.
     *
     * @return void
     */
    @ValidationMethod 
    public final void validateSheetThreadBeanFormatter() {
        // Logging is enabled only when a category was configured before this validation runs.
        if (loggingCatagory != null)
            logging = true;
    }
    
    /**
     * Bound from the "logging-catagory" configuration element.
     */
    @MemberField(elementName  = "logging-catagory")  String loggingCatagory  = null;
} // end of SheetThreadBeanFormatter class
