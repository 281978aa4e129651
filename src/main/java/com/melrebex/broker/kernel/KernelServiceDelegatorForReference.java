/*
 * Builds snapshot references describing a service: identity, status, the live instance,
 * per-service copies of its exported method and attribute references with current attribute
 * values, and optionally references for its children. The same reference data sizes the MBeanInfo
 * reported for a service. Services are found by URN through KernelServiceDelegatorForSearch.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.ArrayMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public final class KernelServiceDelegatorForReference
{
  public static final KernelServiceReference lookupKernelServiceReference(String urn, boolean serialFlag)
  {
    KernelService service;
    service = KernelServiceDelegatorForSearch.getServiceByURN(urn);
    // Null when the URN resolves to no service; the flag goes unchanged to getReference.
    return service == null ? null : service.getReference(serialFlag);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  static final void initializeServiceReference(KernelService service, KernelServiceReference serviceRef, boolean childSerialize)
  {
    String urn;
    // Read once and stamped onto every method and attribute copy below.
    urn = service.getServiceURN();
    serviceRef.setAttribute("KEY_SERVICE_URN", urn);
    serviceRef.setAttribute("KEY_SERVICE_NAME", service.getServiceName());
    serviceRef.setAttribute("KEY_SERVICE_DESC", service.getServiceDesc());
    serviceRef.setAttribute("KEY_SERVICE_KEYWORD", service.getServiceKeyword());
    serviceRef.setAttribute("KEY_SERVICE_NOTE", service.getServiceNote());
    // The live service object is stored too, not only its descriptive values.
    serviceRef.setAttribute("KEY_SERVICE_INSTANCE", service);
    serviceRef.setAttribute("KEY_SERVICE_AUTOSTART", service.isStartOnRegist());
    serviceRef.setAttribute("KEY_SERVICE_ROOT", service.isRootService());
    serviceRef.setAttribute("KEY_SERVICE_STATUS", service.getStatus());
    serviceRef.setAttribute("KEY_SERVICE_STATUS_NAME", service.getStatusName());
    serviceRef.setAttribute("KEY_SERVICE_CLASS_NAME", service.getClass().getName());
    {
      ArrayMap<String, KernelServiceMethodReference> methodList;
      ArrayMap<String, KernelServiceMethodReference> methods;
      methodList = KernelServiceContext.lookupMethodReference(service.getClass());
      methods = new ArrayMap<String, KernelServiceMethodReference>();

      // Entries come from the class-wide cache shared by all services of that class, so each is
      // copied before this service's URN is set on it; copies are keyed by KEY_METHOD_NAME.
      for (KernelServiceMethodReference ref : methodList.getValueList())
      {
        KernelServiceMethodReference copy;
        copy = new KernelServiceMethodReference(ref);
        copy.setAttribute("KEY_SERVICE_URN", urn);
        methods.put(copy.getStringAttribute("KEY_METHOD_NAME"), copy);
      }
      serviceRef.setAttribute("KEY_METHOD_REFS", methods);
    }
    {
      ArrayMap<String, KernelServiceAttributeReference> fieldList;
      ArrayMap<String, KernelServiceAttributeReference> fields;
      fieldList = KernelServiceContext.lookupAttributeReference(service.getClass());
      fields = new ArrayMap<String, KernelServiceAttributeReference>();
      for (KernelServiceAttributeReference ref : fieldList.getValueList())
      {
        KernelServiceAttributeReference copy;
        Object field;
        Object value;
        copy = new KernelServiceAttributeReference(ref);
        field = copy.getAttribute(KernelServiceAttributeReference.KEY_FIELD_INSTANCE);
        // The current value is captured per reference: a Field is read, a Method is invoked as a
        // getter, and a failure stores the Throwable as the value so the snapshot still completes;
        // other kinds get no current value.
        if (field instanceof Field)
        {
          try
          {
            value = ((Field)field).get(service);
            copy.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, value);
          }
          catch (Throwable thw)
          {
            copy.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, thw);
          }
        }
        else if (field instanceof Method)
        {
          try
          {
            value = ((Method)field).invoke(service);
            copy.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, value);
          }
          catch (Throwable thw)
          {
            copy.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, thw);
          }
        }
        copy.setAttribute(KernelServiceAttributeReference.KEY_SERVICE_URN, urn);
        // Keyed by KEY_FIELD_NAME within this service's own map.
        fields.put(copy.getStringAttribute(KernelServiceAttributeReference.KEY_FIELD_NAME), copy);
      }
      serviceRef.setAttribute("KEY_ATTRIBUTE_REFS", fields);
    }
    if (childSerialize)
    {
      List<KernelService> children;
      children = service.getChildServices();
      for (KernelService child : children)
      {
        KernelServiceReference childRef;
        // Children are asked for references with true, the same flag value that enabled this
        // branch.
        childRef = child.getReference(true);
        serviceRef.addChildService(childRef);
      }
      return ;
    }
  }

  static final MBeanInfo getMBeanInfo(KernelService service)
  {
    KernelServiceReference ref;
    ref = service.getReference(false);
    int methodSize;
    // Only the count of exported methods is used from the reference.
    methodSize = ref.getTypedAttribute("KEY_METHOD_REFS", ArrayMap.class).size();

    String cname;
    String text;
    MBeanConstructorInfo[] ctors;
    MBeanAttributeInfo[] attrs;
    MBeanOperationInfo[] ops;
    MBeanNotificationInfo[] ntfs;
    
    cname = service.getServiceName();
    text = service.getServiceDesc();
    
    ctors = new MBeanConstructorInfo[0];
    attrs = new MBeanAttributeInfo[0];
    // Operations array length equals the number of exported methods, e.g. three methods give
    // length three; constructors, attributes and notifications are empty.
    ops = new MBeanOperationInfo[methodSize];
    ntfs = new MBeanNotificationInfo[0];
    
    return new MBeanInfo(cname, text, attrs, ctors, ops, ntfs);
  }
}
