/*
 * Callback that KernelService.enumerate and destroyService hand services to.
 */
package com.melrebex.broker.kernel;

public abstract class KernelServiceEnumerator
{
  public abstract void enumerate(KernelService service);
}
