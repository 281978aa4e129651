/*
 * Holds one service tree node named "custom" that is created and started in a static initializer,
 * so the first use of the class builds and starts it; getService hands out that single instance.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ResourceContext;

public final class CustomServiceRoot extends AbstractMasterKernelService
{
  public static final String SERVICE_NAME = "custom";

  @SuppressWarnings("unchecked")
  private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] {KernelService.class};

  private static final CustomServiceRoot service;

  static
  {
    service = new CustomServiceRoot();
    service.start();
  }

  public static final CustomServiceRoot getService()
  {
    return service;
  }

  private CustomServiceRoot()
  {
    super(null,
      SERVICE_NAME,
      ResourceContext.getBundledMessage("custom.master.service.desc"),
      null,
      null,
      SERVICE_CHILD_TYPES,
      false);
  }
}
