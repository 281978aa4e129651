/*
 * Minimal view of a context: its lock object and utility service.
 */
package com.melrebex.broker.kernel;

public interface KernelServiceContextInf
{
  public Object getContextLockObject();
  
  public KernelService getSystemUtilityService();
}
