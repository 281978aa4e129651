/*
 * Contract for a named boot step whose load() performs the loading.
 */
package com.melrebex.broker.boot;

public interface BootLoader
{
    public String getName();

    public void load();
}
