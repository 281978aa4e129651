/*
 * Boot loader for a single named resource, which BootStrap resolves from the class path or file
 * system and loads with the current configuration property map. Failures are printed and logged as
 * fatal instead of propagating.
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;

public final class ResourceBootLoader extends AbstractBootLoader
{
    @MemberField(nullable = false)
    private String resourceName = null;

    ResourceBootLoader(String name, String path)
    {
        this.name = name;
        this.resourceName = path;
    }

    @Override
    public void load()
    {
        try {
            BootStrap.load(resourceName, CommonConfigure.getPropertyMap());
        } catch (Throwable thw) {
            thw.printStackTrace();
            CommonLogGW.fatal("boot.fail", thw);
        }
    }
}
