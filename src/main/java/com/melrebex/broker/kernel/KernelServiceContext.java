/*
 * Owns the root of the service tree and the per-class reflection caches, and routes lifecycle
 * events to the number registry in KernelServiceDelegatorForSearch. URN-based operations resolve
 * their target through KernelServiceDelegatorForSearch.getServiceByURN and then act on it. fire
 * handles each event by type before passing it to the overridable event hook, and destroyService
 * tears a subtree down with an enumerator that stops and destroys each non-root service.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.kernel.serivce.UtilityMasterService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

public abstract class KernelServiceContext extends KernelServiceEvent.Listener implements KernelServiceContextInf
{
  private static final boolean INNER_DEBUG = false;

  /**
   * Separator between URN segments, e.g. "a:b" names child b of child a of the root.
   */
  public static final char URN_SEP = ':';

  /**
   * Static, so method metadata for a class is cached once and shared by every context.
   */
  private static final MethodCache methodInfoCache = new MethodCache();

  @SuppressWarnings("unchecked")
  public static final ArrayMap<String, KernelServiceMethodReference> lookupMethodReference(Class type)
  {
    return (ArrayMap<String, KernelServiceMethodReference>)methodInfoCache.getInstance(type);
  }

  private static final AttributeInfoCache fieldInfoCache = new AttributeInfoCache();

  @SuppressWarnings("unchecked")
  public static final ArrayMap<String, KernelServiceAttributeReference> lookupAttributeReference(Class type)
  {
    return (ArrayMap<String, KernelServiceAttributeReference>)fieldInfoCache.getInstance(type);
  }

  public static final KernelServiceContext getServiceContext()
  {
    return getServiceContext(null);
  }
  
  /**
   * The argument is not used; every call yields ContextService.getInstance().
   */
  public static final KernelServiceContext getServiceContext(Object arg)
  {
    return ContextService.getInstance();
  }
  
  /**
   * Swallows every Throwable so one failing service does not end the traversal of the rest; only
   * services in START status are stopped first.
   */
  private static final KernelServiceEnumerator shutdownEnumerator = new KernelServiceEnumerator()
  {
    @Override
    public final void enumerate(KernelService service)
    {
      if (service.isRootService())
      { // root service skip
        return;
      }
      CommonLogGW.info(ResourceContext.getBundledMessage("hook.thread.destroy.service", service.toString()));
      if (service.getStatus() == KernelService.STATUS_START)
      {
        try
        { 
          service.stop();
        }
        catch (Throwable thw)
        { //discard by design
        }
      }
      try
      { // destroy is always execute.
        service.destroy();
      }
      catch (Throwable thw)
      { //discard by design
      }
    }
  };

  private final Object lock = new Object();
  
  private final KernelServiceImpl ROOT_SERVICE = new KernelServiceImpl(true, "", ResourceContext.getBundledMessage("kernel.root.service.desc")){};
  
  protected KernelServiceContext()
  {
    super();
    // The root gets this context before start() is called, so it already refers to its context
    // while starting.
    this.ROOT_SERVICE.rootContext = this;
    this.ROOT_SERVICE.start();
    this.ROOT_SERVICE.setChildTypes(new Class[] {KernelService.class});
  }
  
  @Override
  public final Object getContextLockObject()
  {
    return this.lock;
  }
  
  public final KernelService getRootService()
  {
    return this.ROOT_SERVICE;
  }

  @Override
  public final KernelService getSystemUtilityService()
  {
    return UtilityMasterService.getService();
  }
  
  public final void registService(String parentURN, KernelService service)
  {
    KernelService parent;
    parent = KernelServiceDelegatorForSearch.getServiceByURN(parentURN);
    parent.registChildService(service);
  }

  /**
   * Returns null on success or the root cause message of whatever start() threw; stopService
   * follows the same convention.
   */
  public final String startService(String urn)
  {
    KernelService service;
    service = KernelServiceDelegatorForSearch.getServiceByURN(urn);
    try
    {
      service.start();
      return null;
    }
    catch (Throwable thw)
    {
      return ExceptionGW.getRootMessage(thw);
    }
  }

  public final String stopService(String urn)
  {
    KernelService service;
    service = KernelServiceDelegatorForSearch.getServiceByURN(urn);
    try
    {
      service.stop();
      return null;
    }
    catch (Throwable thw)
    {
      return ExceptionGW.getRootMessage(thw);
    }
  }

  public final void destroyService(String urn)
  {
    KernelService service;
    // A null URN means the whole tree from the root; an empty URN also resolves to the root
    // through getServiceByURN.
    service = urn == null ? this.ROOT_SERVICE : KernelServiceDelegatorForSearch.getServiceByURN(urn);
    if (service == null)
    {
      return;
    }
    // The subtree goes to the enumerator via enumerate, then the named service itself is handled
    // directly; the enumerator skips the root either way.
    service.enumerate(KernelServiceContext.shutdownEnumerator);
    KernelServiceContext.shutdownEnumerator.enumerate(service);
  }

  public final void enumerateService(String urn, KernelServiceEnumerator enumerator)
  {
    KernelService service = KernelServiceDelegatorForSearch.getServiceByURN(urn);
    service.enumerate(enumerator);
  }

  @Override
  protected void fire(KernelServiceEvent event)
  {
    if (DebugEchoEvent.isEnable())
    {
      DebugEchoEvent.fire(ResourceContext.getBundledMessage("service.status.changed\n", event.toString()));
    }
    KernelServiceEvent kse = event;
    KernelService service = event.getService();
    // Type 10 adds the service to the number registry and 60 removes it; 20, 30, 40 and 50 need no
    // action; 39 and 49 log start and stop errors; 100 logs an applied attribute change; any other
    // type is reported as unknown.
    switch (event.getType())
    {
      case 10 :
        KernelServiceDelegatorForSearch.regist(service);
      break;

      case 20 :
      case 30 :
      case 40 :
      case 50 :
        //nothing to do.
      break;

      case 39 :
        CommonLogGW.warn(ResourceContext.getBundledMessage("service.start.error", event.toString()));
      break;

      case 49 :
        CommonLogGW.warn(ResourceContext.getBundledMessage("service.stop.error", event.toString()));
      break;

      case 60 :
        KernelServiceDelegatorForSearch.remove(service);
      break;

      case 100 :
        CommonLogGW.info(ResourceContext.getBundledMessage("service.attrubute.change.applied", event.toString()));
      break;

      default :
        ExceptionGW.filterMessage(
          1048575,
          ResourceContext.getBundledMessage("unknown.event.type", String.valueOf(event.getType()), event.toString())
        );
      break;
    }
    // Subclasses see every event through event() only after the built-in handling above.
    this.event(kse);
  }

  protected void event(KernelServiceEvent event)
  {
    //default do nothing
  }
  
  public abstract void shutdown();
  
  public abstract void halt();
}
