/*
 * Contract for a node in the kernel service tree: parent and child links, a colon-separated URN, a
 * numeric status that moves through boot, start, stop and destroy, reflective attributes,
 * enumeration and reference snapshots. KernelServiceContext and the delegator classes act on
 * services only through these methods.
 */
package com.melrebex.broker.kernel;

import java.util.List;

public interface KernelService
{
  /**
   * Status codes rise with the lifecycle, and each failure code sits one below the next stage,
   * e.g. start fail 29 just below stop 30.
   */
  public static final int STATUS_CREATE = 0;

  public static final int STATUS_BOOT = 10;

  public static final int STATUS_START = 20;

  public static final int STATUS_START_FAIL = 29;

  public static final int STATUS_STOP = 30;

  public static final int STATUS_STOP_FAIL = 39;

  public static final int STATUS_DESTROY = 40;

  public static final int STATUS_REMOVE  = 50;

  public static final int STATUS_UPDATE_CHANGE = 100;

  public static final int EVENT_SERVICE_NAME_CHANGED = 0;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Class<? extends KernelService>[] NULL_CHILDREN = new Class[0];

  /**
   * Single-element array holding KernelService.class, the same child-type list that
   * CustomServiceRoot and the context root pass.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Class<? extends KernelService>[] ALL_CHILDREN = new Class[] {KernelService.class};

  public KernelServiceContextInf getRootContext();
  
  public void setParentService(KernelService parent);
  
  public boolean isRootService();
  
  /**
   * KernelServiceDelegatorForReference asks children for references with true and builds MBean
   * info from a reference made with false.
   */
  public KernelServiceReference getReference(boolean flag);

  public int getStatus();
  
  public String getStatusName();
  
  public KernelService getParentService();
  
  public String getServiceURN();
  
  public String getServiceName();
  
  public String getServiceDesc();
  
  public KernelService getChildService(String name);

  public <T extends KernelService> T getChildService(String name, Class<T> type);

  public void registChildService(KernelService service);

  public void setChildTypes(Class<? extends KernelService>[] children);

  public void reorganizeChildService(KernelService service);

  public void removeChildService(KernelService service);
  
  public List getChildServices();

  public void updateAttribute(String name, Object value) throws Exception;

  public Object getAttribute(String name) throws Exception;

  public void enumerate(KernelServiceEnumerator enumerator);

  public void applyChangeAttribute();

  public void boot();

  public void start();

  public void stop();

  public void destroy();

  public boolean isStartOnRegist();

  public String getServiceKeyword();

  public String getServiceNote();

  public int getServiceNumber();
  
  public void fireAttributeChanged();
}
