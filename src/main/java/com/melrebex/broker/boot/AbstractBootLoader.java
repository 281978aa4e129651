/*
 * Base for boot loaders: holds the required name returned by getName, and its private validation
 * hook runs the subclass's load().
 */
package com.melrebex.broker.boot;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

public abstract class AbstractBootLoader implements BootLoader
{
    @MemberField(nullable = false)
    String name = null;

    public AbstractBootLoader()
    {

    }

    @Override
    public String getName()
    {
        return name;
    }

    @ValidationMethod
    private final void validateResourceBootLoader()
    {
        this.load();
    }
}
