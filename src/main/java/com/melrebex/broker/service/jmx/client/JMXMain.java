/*
 * Command-line entry point that takes one host:port argument and configures a JMX connection entry
 * named "default" for it. It gets the ThreadMXBean for that name from JMXConnectionContextService
 * and writes a text thread dump with StreamThreadBeanFormatter. The output file is named from the
 * current time, formatted by DateUtil, plus ".dump".
 */
package com.melrebex.broker.service.jmx.client;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.jmx.JMXConnectionContextService;
import com.melrebex.broker.service.jmx.JMXConnectionEntryImpl;
import com.melrebex.broker.service.jmx.impl.StreamThreadBeanFormatter;
import com.melrebex.broker.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ThreadMXBean;

/**
 * 원격 JVM 의 스레드 덤프를 파일로 저장함.
 *
 */
public class JMXMain {
    public static void main(String[] args) throws Throwable {
        if (args.length != 1) {
            usage();
            return;
        }
        // Exactly two parts are required, so a host written with its own colons is rejected here.
        String[] parts = args[0].split(":");
        if (parts.length != 2) {
            usage();
            return;
        }

        String hostname = parts[0];
        int port = -1;

        try {
            port = Integer.parseInt(parts[1]);
        } catch (NumberFormatException x) {
            usage();
            return;
        }

        // Port zero passes this check; only negative values are refused.
        if (port < 0) {
            usage();
            return;
        }
        
        String connectName = "default";
        JMXConnectionEntryImpl entry = new JMXConnectionEntryImpl();
        entry.setName(connectName);
        entry.setHost(hostname);
        entry.setPort(port);
        entry.validateDefaultJMXConnectionEntry();

        FileOutputStream fos = null;
        ThreadMXBean bean = null;
        StreamThreadBeanFormatter formatter = null;
        try {
            fos = new FileOutputStream(new File(DateUtil.getFormatDate(DateUtil.serial_time)+".dump"));
            bean = JMXConnectionContextService.getService().getThreadMXBean(connectName);
            formatter = new StreamThreadBeanFormatter();
            formatter.format(bean, fos);
        } catch (Throwable thw){
            thw.printStackTrace();
        } finally {
            ObjectFinalizer.close(fos);
        }
    }

    private static void usage() {
        System.out.println("Usage: java management.FullThreadDump <hostname>:<port>");
    }
}
