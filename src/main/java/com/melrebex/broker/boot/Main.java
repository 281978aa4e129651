/*
 * Command-line entry point that runs the command named by the first argument, or start when none
 * is given, by reflectively invoking the Main method of that name. start runs the license check
 * and falls back to localCheck on any failure before booting. boot registers the class loader
 * globally and loads boot.xml, then boot.ini, from the system class path when present. It then
 * runs the queued async jobs and starts the async service.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.digest.XMLResourceLoader;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.InputStream;
import java.lang.reflect.Method;

public final class Main
{
    private static final boolean INNER_DEBUG = false;
    private static final String DEFAULT_COMMAND = "start";

    public static void main(String[] args) throws Exception
    {
        String command = null;

        if (args == null) {
            command = DEFAULT_COMMAND;
        } else {
            if (args.length == 0) {
                command = DEFAULT_COMMAND;
            } else {
                command = args[0];
            }
        }

        // The command must name a public method of Main; it is invoked with a null target, so it
        // must be static.
        Method method = Main.class.getMethod(command, Constant.NULL_CLASS);

        if (method == null) {
            CommonLogGW.fatal(ResourceContext.getBundledMessage("unregist.command", command));
        } else {
            method.invoke(null, Constant.NULL_ARGS);
        }
    }

    public static final void boot(ClassLoader loader)
    {
        DigestClassLoader.registGlobalLoader(loader);

        // skip defaults to true and is passed to both the XML and INI loaders.
        boolean skip = System.getProperty("skip.module.fail", "true").equalsIgnoreCase("true");
        InputStream in = null;

        try {
            // boot.xml配置文件
            in = ClassLoader.getSystemResourceAsStream("boot.xml");

            if (in != null) {
                XMLResourceLoader.bootInitializeXML(in, skip);
            }
        } catch (Throwable thw) {
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            ObjectFinalizer.close(in);
        }

        // XML and INI each have their own try block, so a failure in boot.xml is logged and
        // boot.ini still loads.
        InputStream iniIn = null;

        try {
            // boot.ini配置文件
            iniIn = ClassLoader.getSystemResourceAsStream("boot.ini");

            if (iniIn != null) {
                XMLResourceLoader.loadInitialFile(iniIn, Constant.FILE_ENCODING, skip);
            }
        } catch (Throwable thw) {
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            ObjectFinalizer.close(iniIn);
        }

        // 启动任务轮询
        AsyncExecService service = AsyncExecService.getService();

        // 执行队列内所有任务
        service.executeJobs();
        // Polling starts only after both configuration files are loaded and the queue has been
        // drained once.
        service.start();       
    }

    public static final void start()
    {
        try {
            // Any Throwable from Checker.check is printed and localCheck decides; if localCheck
            // throws, start exits before boot.
            Checker.check();
        } catch (Throwable le) {
            le.printStackTrace();
            localCheck();
        }

        boot();
    }

    // 本地版本验证
    static final void localCheck()
    {
        String content = IOUtil.readFullyResourceString(Main.class, "license.bin", Constant.FILE_ENCODING);

        if (content.equals("1234567890123456")) {
            return ;
        }

        throw new RuntimeException("local check:" + content);
    }

    public static final void boot()
    {
        // Boots with the loader that loaded Main.
        boot(Main.class.getClassLoader());
    }
}
