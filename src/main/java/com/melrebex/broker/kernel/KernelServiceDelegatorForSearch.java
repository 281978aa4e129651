/*
 * Locates services either by walking the child tree from the context root along a colon-separated
 * URN, or by number through a static registry. KernelServiceContext.fire keeps the registry
 * current by calling regist and remove on lifecycle events, and every access to the registry
 * synchronizes on the map itself. Lookup failures are reported through ExceptionGW and yield null
 * when that call returns.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.RegexpUtil;
import com.melrebex.broker.util.TypeConvertUtil;

import java.util.List;
import java.util.regex.Pattern;

public final class KernelServiceDelegatorForSearch
{
  /**
   * Maps service number to service, one entry per number, shared by all threads.
   */
  private static final ArrayMap<Integer, KernelService> serviceNumberMap = new ArrayMap<Integer, KernelService>();
  
  static final void regist(KernelService service)
  {
    synchronized(serviceNumberMap)
    {
      // A second service with the same number replaces the first, and the conflict is logged with
      // both URNs.
      KernelService old = serviceNumberMap.put(Integer.valueOf(service.getServiceNumber()), service);
      if (old != null)
      {
        CommonLogGW.warn(
          ResourceContext.getBundledMessage(
            "service.keyword.conflict",
            service.getServiceKeyword(),
            service.getServiceURN(),
            old.getServiceURN())
          );
      }
    }
  }
  
  static final void remove(KernelService service)
  {
    synchronized(serviceNumberMap)
    {
      // The entry under the number is removed even if it belongs to a different service; that case
      // and a missing entry are only logged.
      KernelService old = serviceNumberMap.remove(Integer.valueOf(service.getServiceNumber()));
      if (old == null)
      {
        CommonLogGW.warn(
          ResourceContext.getBundledMessage("service.remove.by.keyword.fail",
            service.getServiceKeyword(),
            service.getServiceURN())
          );
      }
      else if (!service.equals(old))
      {
        CommonLogGW.warn(
          ResourceContext.getBundledMessage(
            "service.remove.by.keyword.object.conflict",
            service.getServiceKeyword(),
            service.getServiceURN(),
            old.getServiceURN())
          );
      }
    }
  }
  
  /**
   * For "a:b" the loop collects "a", resolves it under the root at the ':', clears the buffer,
   * collects "b" and resolves it after the loop.
   */
  public static final KernelService getServiceByURN(String urn)
  {
    KernelService ROOT_SERVICE;
    
    ROOT_SERVICE = KernelServiceContext.getServiceContext().getRootService();
    if ((urn == null) || (urn.length() == 0))
    {
      return ROOT_SERVICE;
    }
    
    KernelService current = null;
    
    StringBuffer buffer = null;
    try
    {
      // The buffer is borrowed from ResourceContext and returned in the finally block even if a
      // lookup throws.
      buffer = ResourceContext.getAppendable();
      
      int length = urn.length();
      char elm;
      
      current = ROOT_SERVICE;
      for (int i = 0; i < length; i ++)
      {
        elm = urn.charAt(i);
        switch (elm)
        {
          case KernelServiceContext.URN_SEP :
            current = lookup(current, urn, buffer);
            buffer.setLength(0);
          break;
    
          default :
            buffer.append(elm);
        }
      }
      // Resolves the last segment, which is the only one for a URN without separators such as "a".
      current = lookup(current, urn, buffer);
    }
    finally
    {
      ResourceContext.recycleAppendable(buffer);
    }
    return current;
  }
  
  @SuppressWarnings("unchecked")
  public static final <T extends KernelService> T getServiceByURN(String urn, Class<T> type)
  {
    KernelService service;
    service = getServiceByURN(urn);
    if (service == null)
    {
      return null;
    }
    return (T)TypeConvertUtil.convert(service, type, false);
  }
  
  /**
   * The keyword is parsed as a decimal service number, e.g. "7" finds number 7; anything
   * unparsable or unregistered gives null.
   */
  public static final KernelService getServiceByKeyWord(String keyword)
  {
    try
    {
      return getServiceByNumber(Integer.parseInt(keyword));
    }
    catch(Throwable thw)
    {
      return null;
    }
  }

  public static final KernelService getServiceByNumber(int number)
  {
    KernelService service;
    synchronized(serviceNumberMap)
    {
      service = serviceNumberMap.get(number);
    }
    return service;
  }
  
  public static final KernelService[] getServiceList(String keyword)
  {
    // A null keyword lists every registered service; otherwise the regex is compiled before the
    // lock is taken.
    Pattern pattern = keyword == null ? null : Pattern.compile(keyword);
    KernelService service;
    KernelService[] services;
    synchronized(serviceNumberMap)
    {
      {
        int length = serviceNumberMap.size();
        List<KernelService> list = null;
        try
        {
          list = ResourceContext.getList();
          for (int i = 0; i < length; i ++)
          {
            service = serviceNumberMap.getValueByIndex(i);
            if (pattern == null)
            {
              list.add(service);
            }
            else
            {
              // The parameter is reused to hold each service's keyword, which RegexpUtil.match
              // receives along with name, description and URN.
              keyword = service.getServiceKeyword();
              if (RegexpUtil.match(pattern, keyword, service.getServiceName(), service.getServiceDesc(), service.getServiceURN()))
              {
                list.add(service);
              }
            }
          }
          // Copied to an array before the pooled list is recycled.
          services = list.toArray(new KernelService[list.size()]);
        }
        finally
        {
          ResourceContext.recycleList(list);
        }
      }
    }
    return services;
  }
  
  private static final KernelService lookup(KernelService current, String urn, StringBuffer buffer)
  {
    // A null from an earlier segment passes through unchanged, so one failed segment makes the
    // whole URN resolve to null.
    if (current == null)
    {
      return null;
    }
    
    // An empty segment comes from a leading, trailing or doubled separator, e.g. "a::b".
    if (buffer.length() == 0)
    {
      ExceptionGW.filterMessage(
        131071,
        ResourceContext.getBundledMessage("service.urn.invalid.empty.elm", urn)
      );
      return null;
    }
    
    String subName = buffer.toString();
    KernelService service = current.getChildService(subName);
    
    if (service == null)
    {
      ExceptionGW.filterMessage(
        131071,
        ResourceContext.getBundledMessage("cannot.find.child.service", current.getServiceURN(), subName, urn)
      );
      return null;
    }
    
    return service;
  }
}
