/*
 * Boots the broker and loads its configuration resources. boot registers the shared class loader
 * globally and, when asked, checks the serialized license on that loader. It then selects
 * freemarker as this thread's template processor, loads the boot resource named by xml.boot.uri
 * (boot.xml when unset) through a ResourceBootLoader, and starts the async execution service. The
 * package-level load methods open a stream from a File or a name and pass it to the private load,
 * which picks XML or INI parsing from the extension while a digest environment mapping is
 * installed. load(Attributes) separately registers an env template directive that prints a
 * configuration property.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.digest.XMLResourceLoader;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.kernel.ContextService;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.license.LicenseException;
import com.melrebex.broker.license.LicenseInfo;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.template.TemplateProcessorFactory;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.broker.template.freemarker.model.TemplateDelegateModel;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.jar.Attributes;

public final class BootStrap
{
    /**
     * Verbose tracing of loaded resources is on only when the system property verbos equals true,
     * ignoring case; any other value, or no value, leaves it off.
     */
    private static final boolean ECHO = System.getProperty("verbos", "false").equalsIgnoreCase("true");

    /**
     * attr is ignored; this registers a shared freemarker variable named env so templates can
     * print configuration properties.
     */
    public static final void load(Attributes attr)
    {
        FreemarkerTemplateProcessor.getProcessor().setSharedVariable("env", 
                new TemplateDelegateModel.Impl() {
                    @Override
                    protected void delegate(Environment env, Map<String, String> args) throws TemplateException
                    {
                        // Looks up the trimmed name argument in CommonConfigure; for example, with
                        // name=port and default=8080 it writes the configured port when set, and
                        // 8080 when StringUtils.isNull reports the property empty.
                        String name = StringUtils.trim(args.get("name"));
                        String property = CommonConfigure.getProperty(name);

                        try {
                            env.getOut().write(StringUtils.isNull(property, true) ? StringUtils.trim(args.get("default")) : property);
                        } catch (Throwable e) {
                            // Write failures are swallowed so this directive never fails the
                            // template render.
                            ExceptionGW.ignore(e);
                        }
                    }
                }
        );
    }

    public static final void shutdown()
    {
        // Shuts down by asking the context service singleton to destroy services, passing null as
        // the argument.
        ContextService.getInstance().destroyService(null);
    }

    public static final void boot(ClassLoader shared) throws Throwable
    {
        // Boots with the license check enabled.
        boot(shared, true);
    }

    public static final void boot(ClassLoader shared, boolean flag) throws Throwable
    {
        // The global loader is registered first, so the license check and all later loading
        // resolve classes through shared; a false flag skips only the check.
        DigestClassLoader.registGlobalLoader(shared);

        if (flag) {
            check(shared);
        }

        // Set on the current thread before any resource is loaded, so boot resources are processed
        // with freemarker already selected.
        ThreadAttribute.setAttribute(TemplateProcessorFactory.TEMPLATE_PROCESSOR_NAME, "freemarker");

        String xmlBootPath = CommonConfigure.getProperty("xml.boot.uri");
        // For example, with xml.boot.uri unset this loads boot.xml; with it set to a name ending
        // in .ini, the INI branch is taken.
        BootLoader loader = new ResourceBootLoader("boot-main", xmlBootPath == null ? "boot.xml" : xmlBootPath);

        loader.load();

        // Started only after every boot resource has been loaded.
        AsyncExecService service = AsyncExecService.getService();
        service.start();
    }

    /**
     * Reads license.bin from the given loader and deserializes it. It throws LicenseException if
     * the resource is missing, is not a LicenseInfo, or reports not valid. On success it logs the
     * id, the description and either UNLIMITED or the due date, and it closes the stream in every
     * case.
     */
    public static final void check(ClassLoader loader) throws Throwable
    {
        InputStream in = null;

        try {
            in = loader.getResourceAsStream("license.bin");

            if (in == null) {
                throw new LicenseException(ResourceContext.getBundledMessage("licens.file.missing"));
            }

            Object obj = StreamSerializer.load(in);
            LicenseInfo info = null;

            if (!(obj instanceof LicenseInfo)) {
                throw new LicenseException(ResourceContext.getBundledMessage("lisense.file.invalid"));
            }

            info = (LicenseInfo) obj;

            if (!info.isValide()) {
                throw new LicenseException(ResourceContext.getBundledMessage("license.is.expired", DateUtil.getFormatDate(DateUtil.YYYYMMDD, info.getDueTime())));
            }

            CommonLogGW.info(ResourceContext.getBundledMessage("license.is.validate", info.getId(), info.getDesc(), (info.isUnlimited() ? "UNLIMITED" : DateUtil.getFormatDate(DateUtil.YYYYMMDD, info.getDueTime()))));
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * Dispatches on the extension, ignoring case: .xml goes to bootInitializeXML and .ini to
     * loadInitialFile with the configured file encoding, both with skipping turned off. Any other
     * name is only warned about; for example, BOOT.XML is parsed and boot.properties is skipped.
     */
    private static final void load(String name, InputStream in, Object mapping)
    {
        try {
            // The mapping stays installed only while parsing and is removed in finally, so it
            // never leaks into a later load, even when parsing throws.
            XMLDigestCodec.assignDigestEnvMapping(mapping);

            if (name.toLowerCase().endsWith(".xml")) {
                CommonLogGW.info(ResourceContext.getBundledMessage("boot.xml.type", name));
                XMLResourceLoader.bootInitializeXML(in, false);
                return;
            }

            if (name.toLowerCase().endsWith(".ini")) {
                CommonLogGW.info(ResourceContext.getBundledMessage("boot.ini.type", name));
                XMLResourceLoader.loadInitialFile(in, Constant.FILE_ENCODING, false);
                return;
            }

            CommonLogGW.warn(ResourceContext.getBundledMessage("boot.resource.target.is.invalid.name", name));
        } catch(Throwable thw) {
            thw.printStackTrace();
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            XMLDigestCodec.removeDigestEnvMapping(mapping);
        }
    }

    static final void load(File file, Object mapping)
    {
        // The absolute path serves as the name, so the extension test runs against the file's own
        // path.
        String name = file.getAbsolutePath();
        InputStream in = null;

        try {
            in = new FileInputStream(file);
            load(name, in, mapping);
        } catch (Throwable thw) {
            thw.printStackTrace();
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * Resolves the name as a system class path resource first and then through the file system; a
     * name found in neither is logged as a warning and skipped.
     */
    static final void load(String name, Object mapping)
    {
        if (ECHO){
            System.out.println("load:" + name);
            System.out.println("using:" + Descripter.makeDescription(mapping));
        }

        InputStream in = null;

        try {
            in = createInputStream(name);

            if (in == null) {
                CommonLogGW.warn(ResourceContext.getBundledMessage("boot.resource.target.is.null", name));
                return;
            }

            load(name, in, mapping);
        } catch (Throwable thw) {
            thw.printStackTrace();
            CommonLogGW.fatal("boot.fail", thw);
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * Returns null when neither source has the name; the caller owns the returned stream and
     * closes it.
     */
    private static final InputStream createInputStream(String name)
    {
        InputStream in = null;
        // 是否存在系统资源
        in = ClassLoader.getSystemResourceAsStream(name);

        if (in != null) {
            CommonLogGW.debug(ResourceContext.getBundledMessage("boot.resource.find.at.system.resource", name));
            return in;
        }

        // 是否存在文件系统
        in = IOUtil.getInputStream(name);

        if (in != null) {
            CommonLogGW.debug(ResourceContext.getBundledMessage("boot.resource.find.at.filesystem", name));
            return in;
        }

        return null;
    }
}
