/*
 * Boot loader that loads every file in a configured directory whose name ends with a given suffix.
 * load() resolves resource-path and warns and returns when it is missing or not a directory;
 * otherwise it hands each matching file to BootStrap.load with the current configuration property
 * map.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;

import java.io.File;
import java.io.FilenameFilter;

public final class DirectoryBootLoader extends AbstractBootLoader
{
    @MemberField(elementName = "resource-path", nullable = false)
    private String resourcePath = null;
    /**
     * Suffix matched case-insensitively; it defaults to .xml, so INI files are skipped unless the
     * suffix is set to .ini.
     */
    @MemberField(elementName = "filter")
    private String filter = ".xml";

    public DirectoryBootLoader()
    {

    }

    @Override
    public void load()
    {
        File directory = IOUtil.getMustDirectory(resourcePath);

        if (!directory.exists()) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("target.does.not.exist", resourcePath));
            return;
        }

        if (!directory.isDirectory()) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("target.is.not.directory", resourcePath));
            return;
        }

        final String filterExtension = filter.toLowerCase();
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public final boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(filterExtension);
            }
        };

        // listFiles guarantees no order, so files load in whatever order the file system returns
        // them.
        File[] files = directory.listFiles(filenameFilter);
        int length = files.length;

        for (int i = 0; i < length; i++) {
            File file = files[i];
            CommonLogGW.info(ResourceContext.getBundledMessage("extend.load", file.getAbsolutePath()));
            // A failing file is logged inside BootStrap.load and the loop moves on to the next
            // one.
            BootStrap.load(file, CommonConfigure.getPropertyMap());
        }
    }
}
