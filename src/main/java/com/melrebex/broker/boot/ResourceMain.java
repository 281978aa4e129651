/*
 * Entry point that takes its configuration and boot XML as argument text rather than files. The
 * first argument is loaded into CommonConfigure and the second is parsed as boot XML. Between the
 * two, it checks the license and registers its own class loader globally, and the XML is parsed
 * with the skip.module.fail setting.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.digest.XMLResourceLoader;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceMain
{
    public static void main(String[] args) throws Throwable
    {
        // Fewer than two arguments is rejected before anything is loaded.
        if (args == null || args.length < 2) {
            throw new RuntimeException("parameter is invalid");
        }

        InputStream in = null;

        try {
            // 从参数载入本地配置信息
            in = new ByteArrayInputStream((args[0]).getBytes());

            CommonConfigure.load(in);
        } catch (Throwable thw) {
            CommonLogGW.fatal("local.config.ini.load.fail", thw);
        } finally {
            ObjectFinalizer.close(in);
        }

        // Runs even when the configuration load has failed, since that failure is only logged; a
        // license failure propagates out of main.
        Checker.check();
        // 设置本地动态类装载器
        DigestClassLoader.registGlobalLoader(ResourceMain.class.getClassLoader());

        boolean skip = System.getProperty("skip.module.fail", "true").equalsIgnoreCase("true");

        try {
            // 从参数载入启动XML
            in = new ByteArrayInputStream((args[1]).getBytes());
            XMLResourceLoader.bootInitializeXML(in, skip);
        } catch (Throwable thw) {
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            ObjectFinalizer.close(in);
        }
    }
}
