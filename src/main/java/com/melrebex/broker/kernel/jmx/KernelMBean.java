package com.melrebex.broker.kernel.jmx;

/**
 * システム内部稼働用のMBeanである.
 */
public interface KernelMBean {}
