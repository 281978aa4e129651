/*
 * Verifies the license shipped with the boot classes. It reads license.bin through the loader of
 * this class, deserializes it, and throws LicenseException when the file is missing, is not a
 * LicenseInfo, or is not valid. Unlike BootStrap.check, it takes no loader argument and logs
 * nothing on success.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.license.LicenseException;
import com.melrebex.broker.license.LicenseInfo;
import com.melrebex.broker.util.DateUtil;

import java.io.InputStream;

/**
 * 此类主要功能是对程序进行相关的错误校验。主要包括：
 * license的合法性检测
 *
**/
public final class Checker
{
    private static final boolean INNER_DEBUG = false;

    static final void check() throws Throwable
    {
        // Uses the loader that loaded Checker, so license.bin must be reachable beside these
        // classes.
        ClassLoader loader = Checker.class.getClassLoader();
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
        } finally {
            // The stream is closed both on success and on every throw.
            ObjectFinalizer.close(in);
        }
    }
}
