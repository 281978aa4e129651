/*
 * Installs itself as the ThreadFactory and builds threads in named groups. Threads from a
 * transactional group open a TransactionManager root around their target and destroy it
 * afterwards. Group names also act as thread-name prefixes, which lets a group pick out its own
 * threads from JMX thread data. Static helpers read thread information through a cached
 * ThreadMXBean proxy, and managgeAttributeMap compares live thread ids with the ids
 * ThreadAttribute tracks. It reports new threads and removed threads through ThreadFactoryEvent
 * and finalizes the attributes of threads that are gone.
 */
package com.melrebex.broker.transaction;

import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.lang.ThreadFactory;
import com.melrebex.broker.lang.ThreadFactoryEvent;
import com.melrebex.broker.lang.ThreadSelector;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.param.CommonDataSheet;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import javax.management.MBeanServer;

public final class TransactionThreadFactory extends ThreadFactory {

    protected final static ThreadInfo[] BLANK_THREAD_INFO = new ThreadInfo[0];

    protected final static long[] BLANK_IDS = new long[0];

    /**
     * The attributes argument is not read; each call installs a new factory instance.
     */
    public static final void load(Attributes attr) {
        ThreadFactory factory = new TransactionThreadFactory();
        ThreadFactory.setFactory(factory);
    }

    /**
     * The modify flag and the names cache are only read or written while holding the lock on
     * groupMap.
     */
    final ArrayMap<String,LocalThreadGroup> groupMap = new ArrayMap<>();

    /**
     * Set whenever createGroup adds a group, so getGroupNames knows its cached array is out of
     * date.
     */
    boolean modify = false;

    String[] names = Constant.BLANK_STRING_ARRAY;

    private TransactionThreadFactory() {
        // Two groups always exist: "nr-group" makes plain threads, and "tr-group" makes
        // transaction-wrapped threads.
        createGroup("nr-group", false);
        createGroup("tr-group", true);
    }

    protected final void createGroup(String name, boolean transaction) {
        synchronized (groupMap) {
            // Adding an existing name again does nothing and leaves modify unchanged.
            if (groupMap.containsKey(name)) {
                return;
            }
            LocalThreadGroup group = new LocalThreadGroup(name, transaction);

            groupMap.put(name, group);
            modify = true;
        }
    }

    protected final void destroyGroup(String name) {
        LocalThreadGroup group = null;
        synchronized (groupMap) {
            group = groupMap.remove(name);
            if (group == null) {
                String message = ResourceContext.getBundledMessage(
                        "cannot.find.thread.group", name);
                ExceptionGW.filterMessage(327679, message);
                return;
            }
        }
        group.destroy();
    }

    protected String[] getGroupNames() {
        synchronized (groupMap) {
            // Rebuilds the array only after a group was added; otherwise the same cached array is
            // returned.
            if (modify) {
                names = groupMap.getKeyList().toArray(Constant.BLANK_STRING_ARRAY);
                modify = false;
            }
        }
        return names;
    }

    /**
     * Returns a new thread that has not been started. For an unknown group it returns null after
     * passing the message to ExceptionGW.
     */
    protected final Thread createThread(String groupName, Runnable target,
            String name) {
        LocalThreadGroup group = groupMap.get(groupName);
        if (group == null) {
            String message = ResourceContext.getBundledMessage(
                    "cannot.find.thread.group", groupName);
            ExceptionGW.filterMessage(327679, message);
            return null;
        }
        return group.createThread(target, name);
    }

    protected final void updateThreadName(Thread thread, String name) {
        // Finds the group through the thread's ThreadGroup name, which works because each
        // LocalThreadGroup names its ThreadGroup after the group. Threads outside these groups are
        // left unchanged.
        String groupName = thread.getThreadGroup().getName();
        LocalThreadGroup group = groupMap.get(groupName);
        if (group == null) {
            return;
        }
        group.updateThreadName(thread, name);
    }

    protected final CommonDataSheet generateThreadInfo(String groupName) {
        LocalThreadGroup group = groupMap.get(groupName);
        if (group == null) {
            return null;
        }

        return group.generateThreadInfo();
    }

    /**
     * Each group wraps a ThreadGroup and prefixes member thread names with its name plus ":", so
     * "worker" in tr-group becomes "tr-group:worker". As a ThreadSelector it accepts threads by
     * that prefix.
     */
    private class LocalThreadGroup implements ThreadSelector {

        final ThreadGroup group;

        final boolean transaction;

        final String prefix;

        LocalThreadGroup(String name, boolean flag) {
            this.group = new ThreadGroup(name);
            this.transaction = flag;
            this.prefix = name.concat(":");
        }

        final synchronized Thread createThread(Runnable target, String name) {
            if (transaction) {
                return new TransactionThread(group, target,
                        getThreadName(name));
            }
            return new NormalThread(group, target, getThreadName(name));
        }

        final String getThreadName(String name) {
            return prefix.concat(name);
        }

        final boolean isThisGroupName(String name) {
            // Matching is by name only, so a thread renamed directly to carry the prefix is also
            // accepted.
            return name.startsWith(prefix);
        }

        @Override
        public boolean accept(long threadId, String threadName) {
            if (threadName == null) {
                return false;
            }

            return isThisGroupName(threadName);
        }

        final void updateThreadName(Thread thread, String name) {
            thread.setName(getThreadName(name));
        }

        /**
         * Selects this group's threads from all JVM threads by name prefix and hands them to
         * JMXUtil for formatting.
         */
        final CommonDataSheet generateThreadInfo() {
            return JMXUtil.filterThreadInfo(getLocalThreadInfoBySelector(this));
        }

        final void destroy() {

        }
    }

    private class TransactionThread extends Thread implements
            TransactionSupportThread {

        TransactionThread(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }

        /**
         * The target runs inside a root transaction. It commits only if the target returns
         * normally; any Throwable is logged and leads to completion with false.
         */
        @Override
        public void run() {
            TransactionManager manager = TransactionManager.getManager();
            boolean completed = false;
            try {
                if (ThreadFactoryEvent.isAvailable()) {
                    ThreadFactoryEvent.fireThreadStart(this);
                }
                manager.createTransaction();
                super.run();
                completed = true;
            } catch (Throwable thw) {
                String message = ResourceContext
                        .getBundledMessage("transaction.thread.invoke.error");
                CommonLogGW.fatal(message, thw);
            } finally {
                if (ThreadFactoryEvent.isAvailable()) {
                    ThreadFactoryEvent.fireThreadFinish(this);
                }
                // Runs in finally, so the transaction stack for this thread's owner is removed
                // even when the target fails.
                manager.destroyTransaction(completed);
            }
        }
    }

    private class NormalThread extends Thread {

        NormalThread(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }

        @Override
        public void run() {
            try {
                if (ThreadFactoryEvent.isAvailable()) {
                    ThreadFactoryEvent.fireThreadStart(this);
                }
                super.run();
            } catch (Throwable thw) {
                String message = ResourceContext
                        .getBundledMessage("non.transaction.thread.invoke.error");
                CommonLogGW.fatal(message, thw);
            } finally {
                if (ThreadFactoryEvent.isAvailable()) {
                    ThreadFactoryEvent.fireThreadFinish(this);
                }
            }
        }
    }

    /**
     * Example: if ThreadAttribute tracks ids [5, 7] and live threads are [5, 9], then 5 is
     * matched, 9 is reported as registered, and 7 is treated as gone, so its attributes are
     * collected, reported as removed and finalized.
     */
    public static final void managgeAttributeMap() {
        boolean eventFlag = ThreadFactoryEvent.isAvailable();
        ThreadInfo[] list = getLocalThreadInfoBySelector(null);
        List<Long> manageIds = null;
        List<Long> currentIds = null;
        List<Long> newIds = null;
        SequenceMap<String,Object> attrMap = null;
        try {
            manageIds = ResourceContext.getList();
            currentIds = ResourceContext.getList();
            newIds = ResourceContext.getList();
            attrMap = ResourceContext.getSequenceMap();
            ThreadAttribute.dumpManageIds(manageIds);
            // The per-thread events fire only when events are available. attrMap is cleared after
            // each thread so the next thread starts with an empty map.
            for (ThreadInfo thread : list) {
                if (thread != null) {
                    boolean terminate = thread.getThreadState() == Thread.State.TERMINATED;
                    currentIds.add(Long.valueOf(thread.getThreadId()));
                    if (eventFlag) {
                        if (terminate) {
                            ThreadFactoryEvent.fireThreadTerminated(thread);
                        }
                        ThreadAttribute.dumpThreadAttribute(new Long(thread
                                .getThreadId()), attrMap, false);
                        ThreadFactoryEvent.fireThreadRunning(thread
                                .getThreadId(), attrMap);
                        attrMap.clear();
                    }
                }
            }

            // ids left in manageIds afterwards belong to threads that are gone
            for (Long id : currentIds) {
                // The loop removes every copy of a live id, so duplicates in manageIds cannot
                // leave a live thread looking gone.
                if (manageIds.remove(id)) {
                    while (manageIds.remove(id))
                        ;
                } else {
                    if (eventFlag) {
                        newIds.add(id);
                    }
                }
            }

            if (eventFlag) {
                for (Long id : newIds) {
                    ThreadFactoryEvent.fireThreadRegistered(id);
                }
            }

            // What remains in manageIds after the loop above belongs to threads that are not
            // running any more.
            for (Long id : manageIds) {
                ThreadAttribute.dumpThreadAttribute(id, attrMap, true);
                if (eventFlag) {
                    ThreadFactoryEvent.fireThreadRemoved(id, attrMap);
                }
                ObjectFinalizer.finalizeMap(attrMap);
            }
        } finally {
            // The three pooled lists go back to ResourceContext even if an event handler throws.
            ResourceContext.recycleList(manageIds);
            ResourceContext.recycleList(currentIds);
            ResourceContext.recycleList(newIds);
        }
    }

    private final static MBeanServer mbs = ManagementFactory
            .getPlatformMBeanServer();

    private static ThreadMXBean tmbean = null;

    /**
     * Creates the proxy lazily on the platform MBean server and caches it. On failure it prints
     * the stack trace and returns null, and a later call tries again.
     */
    public static final ThreadMXBean getLocalThreadMXBean() {
        if (tmbean == null) {
            try {
                tmbean = ManagementFactory.newPlatformMXBeanProxy(mbs,
                        ManagementFactory.THREAD_MXBEAN_NAME,
                        ThreadMXBean.class);
            } catch (Throwable thw) {
                thw.printStackTrace();
                return null;
            }
        }
        return tmbean;
    }

    public static final ThreadInfo[] getLocalThreadInfoByID(long[] ids) {
        ThreadMXBean bean = getLocalThreadMXBean();
        return bean.getThreadInfo(ids);
    }

    /**
     * A null selector returns the raw array, which can hold null entries for threads that ended
     * between the two bean calls. With a selector, those nulls are skipped.
     */
    public static final ThreadInfo[] getLocalThreadInfoBySelector(
            ThreadSelector selector) {
        ThreadMXBean bean = getLocalThreadMXBean();
        long[] ids = bean.getAllThreadIds();
        ThreadInfo[] infos = bean.getThreadInfo(ids);

        if (selector == null) {
            return infos;
        }

        int length = infos.length;
        ArrayList<ThreadInfo> list = new ArrayList<>();
        for (int i = 0; i < length; ++i) {
            ThreadInfo info = infos[i];
            if (info == null) {
                continue;
            }

            if (selector.accept(info.getThreadId(), info.getThreadName())) {
                list.add(info);
            }
        }

        return list.toArray(new ThreadInfo[0]);
    }

}
